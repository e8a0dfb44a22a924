package com.vellelia.oss.spring.web.servlet.config;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Hands the &lt;annotation-driven&gt; element to Spring MVC's own parser of that name.
 */
class AnnotationDrivenBeanDefinitionParser implements BeanDefinitionParser {

	private final NamespaceHandler springMvc = new org.springframework.web.servlet.config.MvcNamespaceHandler();

	AnnotationDrivenBeanDefinitionParser() {
		springMvc.init();
	}

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		// Spring MVC's handler picks its parser by the element's local name.
		return springMvc.parse(element, parserContext);
	}

}
