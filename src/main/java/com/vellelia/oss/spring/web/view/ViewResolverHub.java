/*
 * Routes each view name to one of several configured ViewResolvers, chosen by the text up to and
 * including the first colon. Names starting with "redirect:" or "forward:" go whole to the
 * redirect-capable resolver picked in setViewResolvers. Other names are split at the first colon:
 * the prefix selects a resolver by case-insensitive key, and the remainder is what that resolver
 * resolves. When no key matches, failOver is used, so setViewResolvers must run first.
 */
package com.vellelia.oss.spring.web.view;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.UrlBasedViewResolver;

/**
 * 注意：<br>
 * <code>spring-webmvc template-embeded/&lt;jsp、jstl、velocity ...&gt;混合解析必须通过ViewResolverHub</code>.
 */
public class ViewResolverHub implements ViewResolver {
	private static final Logger log = LoggerFactory.getLogger(ViewResolverHub.class);

	public static final String PREFIX_SEP = ":";

	private Map<String, ViewResolver> viewResolvers = null;
	/**
	 * Used when the prefix (or, for a name without a colon, the whole name) is not a key in
	 * viewResolvers.
	 */
	private ViewResolver failOver = null;
	private ViewResolver viewResolverWithRedirectEnabled = null;

	@Override
	public View resolveViewName(String viewName, Locale locale) throws Exception {
		if (StringUtils.isEmpty(viewName) || StringUtils.isEmpty(viewResolvers)) {
			log.warn("can't resolve view \"{}\" with {} viewResolvers configured."
					, viewName
					, viewResolvers == null ? 0 : viewResolvers.size());
			
			return null;
		}

		// process "redirect:" OR "forward:"
		if (viewName.startsWith(UrlBasedViewResolver.REDIRECT_URL_PREFIX)
				|| viewName.startsWith(UrlBasedViewResolver.FORWARD_URL_PREFIX)) {
			if (viewResolverWithRedirectEnabled == null) {
				log.error("to resolve views starting with \"redirect:\" or \"forward:\", ViewResolverHub must composite one PlainViewResolver or UrlBasedViewResolver at least!");
				return null;
			}
			return viewResolverWithRedirectEnabled.resolveViewName(viewName, locale);
		}

		String viewType = viewName;
		String concreteViewName = viewName;

		int posOfSep = viewName.indexOf(PREFIX_SEP);
		if (posOfSep >= 0) {
			// The prefix keeps its colon, so map keys must end with ":"; "velocity:home" gives
			// type "velocity:" and name "home".
			viewType = viewName.substring(0, posOfSep + 1);
			concreteViewName = viewName.substring(posOfSep + 1);
		}
		if (log.isDebugEnabled()) {
			log.debug("view type is \"{}\", & view name is \"{}\"."
					, viewType
					, concreteViewName);
		}
		// A name such as "jsp:" splits into an empty concrete name and is rejected here.
		if (StringUtils.isEmpty(concreteViewName)) {
			log.warn("can't resolve view with EMPTY name provided.");
			return null;
		}

		ViewResolver targetViewResolver = viewResolvers.containsKey(viewType)
				? viewResolvers.get(viewType)
				: failOver;
		if (targetViewResolver == null) {
			log.warn("There is NO viewResolver configured for type \"{}\".", viewType);
			return null;
		}
		log.info("resolve view \"{}\" by {}.", concreteViewName, targetViewResolver);
		return targetViewResolver.resolveViewName(concreteViewName, locale);
	}

	public void setViewResolvers(Map<String, ViewResolver> viewResolvers) {
		if (viewResolvers == null) {
			this.viewResolvers = null;
		} else {
			// A case-insensitive copy lets "JSP:" and "jsp:" match the same resolver; later
			// changes to the caller's map are not seen.
			this.viewResolvers = new LinkedCaseInsensitiveMap<>(viewResolvers.size());
			this.viewResolvers.putAll(viewResolvers);
			
			// Searches the caller's map, so its iteration order decides which one qualifies first.
			viewResolverWithRedirectEnabled = findRedirectEnabled(viewResolvers);
		}
	}

	private ViewResolver findRedirectEnabled(Map<String, ViewResolver> viewResolvers) {
		if (!StringUtils.isEmpty(viewResolvers)) {
			for (ViewResolver vr : viewResolvers.values()) {
				if((vr instanceof UrlBasedViewResolver)
					|| (vr instanceof PlainViewResolver)) {
					if (log.isDebugEnabled()) {
						log.debug("views starting with \"redirect:\" or \"forward:\" resolved by \"{}\"", vr);
					}
					// The first UrlBasedViewResolver or PlainViewResolver found wins; the others
					// are ignored.
					return vr;
				}
			}
		}
		return null;
	}

	public void setFailOver(ViewResolver failOver) {
		this.failOver = failOver;
	}
}
