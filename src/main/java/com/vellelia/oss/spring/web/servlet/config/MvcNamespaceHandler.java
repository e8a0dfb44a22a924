/*
 * Registers the bean definition parsers for the annotation-driven, resources and view-resolver
 * elements, so each XML element with one of these names is handed to its parser.
 */
package com.vellelia.oss.spring.web.servlet.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class MvcNamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		registerBeanDefinitionParser("annotation-driven", new AnnotationDrivenBeanDefinitionParser());
		registerBeanDefinitionParser("resources", new ResourcesBeanDefinitionParser());
		registerBeanDefinitionParser("view-resolver", new ViewResolverBeanDefinitionParser());
	}
}
