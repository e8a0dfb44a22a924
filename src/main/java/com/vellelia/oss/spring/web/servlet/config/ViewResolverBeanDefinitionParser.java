/*
 * Turns a view-resolver XML element into a bean definition for ViewResolverHub. The hub's
 * viewResolvers property is a map built by MapFactoryBean from the element's mapping children.
 * Each mapping with a key contributes either a reference to an existing bean or a new resolver
 * definition made from its view class. A mapping with no key, no ref or view-class, or an unusable
 * class is logged and skipped. A mapping marked default also becomes the hub's failOver resolver.
 */
package com.vellelia.oss.spring.web.servlet.config;

import com.vellelia.oss.spring.beans.factory.config.MapFactoryBean;
import com.vellelia.oss.spring.web.view.PlainViewResolver;
import com.vellelia.oss.spring.web.view.ViewResolverHub;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanMetadataElement;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.AbstractUrlBasedView;
import org.springframework.web.servlet.view.UrlBasedViewResolver;
import org.w3c.dom.Element;

class ViewResolverBeanDefinitionParser extends AbstractBeanDefinitionParser {
    private static final Logger log = LoggerFactory.getLogger(ViewResolverBeanDefinitionParser.class);

    @Override
    protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
	 Object source = parserContext.extractSource(element);
	 RootBeanDefinition viewResolverDef = new RootBeanDefinition(ViewResolverHub.class);
	 viewResolverDef.setSource(source);
	 viewResolverDef.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
	 // Only direct children named mapping are read; an element with none still yields a hub with
	 // an empty map.
	 List<Element> viewEls = DomUtils.getChildElementsByTagName(element, "mapping");
	 ManagedMap<String, BeanMetadataElement> viewResolvers
		= new ManagedMap<String, BeanMetadataElement>(viewEls.size());
	 viewResolvers.setSource(source);
	 for(int index = 0; index < viewEls.size(); index++) {
		 Element el = viewEls.get(index);
		 String key = el.getAttribute("key");
		 // The index counts every mapping element, so log messages give the element's position
		 // even after earlier ones were skipped.
		 if(!StringUtils.hasText(key)) {
			 log.error("configuration on view[{}] is INVALID: \"key\" is required!", index);
			 continue;
		 }
		 String ref = el.getAttribute("ref");
		 String viewClass = el.getAttribute("view-class");
		 String contentType = el.getAttribute("content-type");
		 if(log.isDebugEnabled()) {
			 log.debug("add mapping \"{}\" => ref:\"{}\", viewClass:\"{}\", contentType:\"{}\".", key, ref, viewClass, contentType);
		 }
		 Object o;
		 // ref takes precedence: when it is set, view-class, content-type and cache are ignored,
		 // with only a warning.
		 if(StringUtils.hasText(ref)) {
			 o = new RuntimeBeanReference(ref);
			 if(StringUtils.hasText(viewClass) || StringUtils.hasText(contentType)) {
				 log.warn("configuration on mapping[{}] is malicious: \"view-class\",\"content-type\" and \"cache\" is not allowed and skipped, when \"ref\" is configured!", index);
			 }
		 } else if(StringUtils.hasText(viewClass)) {
			 Class viewCls, viewResolverClass;
			 try {
				// The class is loaded through this parser's class loader, so it must be visible
				// there.
				viewCls = this.getClass().getClassLoader().loadClass(viewClass);
				if(!View.class.isAssignableFrom(viewCls)) {
					log.error("configuration on mapping[{}] is INVALID: \"view-class\" is NOT valid View class!", index);
					continue;
				}else{
					// URL-based views get UrlBasedViewResolver, and any other View gets
					// PlainViewResolver; both receive the class as viewClass.
					if(AbstractUrlBasedView.class.isAssignableFrom(viewCls)) {
						viewResolverClass = UrlBasedViewResolver.class;
					} else {
						viewResolverClass = PlainViewResolver.class;
					}
				}
			} catch (ClassNotFoundException e) {
				log.error("configuration on mapping[{}] is INVALID: \"view-class\" ClassNotFound!", index);
				continue;
			}
			o = new RootBeanDefinition(viewResolverClass);
			((RootBeanDefinition)o).setSource(parserContext.extractSource(el));
			((RootBeanDefinition)o).setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
			MutablePropertyValues pvs = ((RootBeanDefinition)o).getPropertyValues();
			pvs.addPropertyValue("viewClass", viewCls);
			if(StringUtils.hasText(contentType)) {
				pvs.addPropertyValue("contentType", contentType);
			}
			String cacheStr = el.getAttribute("cache");
			// cache defaults to true when the attribute is empty. "true" in any case gives true,
			// and any other text, such as "yes", gives false.
			pvs.addPropertyValue("cache", !StringUtils.hasText(cacheStr) || Boolean.valueOf(cacheStr));
		 } else {
			 log.error("configuration on mapping[{}] is INVALID: \"view-class\" must be provided!", index);
			 continue;
		 }
		 // A later mapping with the same key replaces the earlier entry.
		 viewResolvers.put(key, (BeanMetadataElement)o);
		 // Only the text "true", ignoring case, marks a default. If several are marked, the last
		 // one processed stays as failOver, because addPropertyValue replaces a property of the
		 // same name.
		 if(Boolean.valueOf(el.getAttribute("default"))) {
			 viewResolverDef.getPropertyValues().addPropertyValue("failOver", o);
			 if(log.isDebugEnabled()) log.debug("set mapping[{}] \"{}\" as the fallOver one!", index, o);
		 }
	 }
	 RootBeanDefinition viewResolverMap = new RootBeanDefinition(MapFactoryBean.class);
	 viewResolverMap.setSource(source);
	 viewResolverMap.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
	 // The map is requested as a LinkedCaseInsensitiveMap of String keys to ViewResolver values, a
	 // Spring map that looks keys up regardless of case.
	 viewResolverMap.getPropertyValues().addPropertyValue("targetMapClass", LinkedCaseInsensitiveMap.class);
	 viewResolverMap.getPropertyValues().addPropertyValue("keyType", String.class);
	 viewResolverMap.getPropertyValues().addPropertyValue("valueType", ViewResolver.class);
	 viewResolverMap.getPropertyValues().addPropertyValue("sourceMap", viewResolvers);

	 viewResolverDef.getPropertyValues().addPropertyValue("viewResolvers", viewResolverMap);
	 return viewResolverDef;
    }

    /**
     * With generation off and fallback on, the element's id attribute names the bean, and a name
     * is generated only when id is absent.
     */
    @Override
    protected boolean shouldGenerateId() {
	return false;
    }

    @Override
    protected boolean shouldGenerateIdAsFallback() {
	return true;
    }


}
