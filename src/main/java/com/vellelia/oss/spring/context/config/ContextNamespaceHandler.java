/*
 * Binds the custom "property-editor" element of this namespace to its parser, so each such element
 * becomes a property editor configurer bean.
 */
package com.vellelia.oss.spring.context.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class ContextNamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		registerBeanDefinitionParser("property-editor", new PropertyEditorBeanDefinitionParser());
	}

}
