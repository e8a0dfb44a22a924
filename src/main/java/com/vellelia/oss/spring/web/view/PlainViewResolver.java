package com.vellelia.oss.spring.web.view;

import java.util.Locale;

import org.springframework.beans.BeanUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractCachingViewResolver;
import org.springframework.web.servlet.view.AbstractView;
import org.springframework.web.servlet.view.InternalResourceView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.servlet.view.UrlBasedViewResolver;

/**
 * Resolves every name to a new instance of a View class that is not URL based, such as a JSON view.
 * Names starting with "redirect:" or "forward:" give a RedirectView or an InternalResourceView.
 */
public class PlainViewResolver extends AbstractCachingViewResolver {

	private Class<? extends View> viewClass;

	private String contentType;

	@Override
	protected View loadView(String viewName, Locale locale) throws Exception {
		View view;
		if (viewName.startsWith(UrlBasedViewResolver.REDIRECT_URL_PREFIX)) {
			// context relative, as UrlBasedViewResolver does
			view = new RedirectView(viewName.substring(UrlBasedViewResolver.REDIRECT_URL_PREFIX.length()), true);
		} else if (viewName.startsWith(UrlBasedViewResolver.FORWARD_URL_PREFIX)) {
			view = new InternalResourceView(viewName.substring(UrlBasedViewResolver.FORWARD_URL_PREFIX.length()));
		} else {
			view = BeanUtils.instantiateClass(viewClass);
			if (contentType != null && view instanceof AbstractView) {
				((AbstractView) view).setContentType(contentType);
			}
		}
		return (View) obtainApplicationContext().getAutowireCapableBeanFactory().initializeBean(view, viewName);
	}

	public void setViewClass(Class<? extends View> viewClass) {
		this.viewClass = viewClass;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
