/*
 * Turns a "property-editor" element into an infrastructure CustomEditorConfigurer bean with a
 * generated name. Its child entries are read as a map from required type to editor class and set
 * as the bean's customEditors.
 */
package com.vellelia.oss.spring.context.config;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.CustomEditorConfigurer;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

class PropertyEditorBeanDefinitionParser implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		// Forces both key and value types to Class before map parsing, so every entry's key and
		// value strings become classes; any types already written on the element are overwritten.
		element.setAttribute("key-type", Class.class.getName());
		element.setAttribute("value-type", Class.class.getName());
		
		RootBeanDefinition rootBd = new RootBeanDefinition(CustomEditorConfigurer.class);
		rootBd.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
		rootBd.setSource(parserContext.extractSource(element));

		rootBd.getPropertyValues().addPropertyValue("customEditors", parserContext.getDelegate().parseMapElement(element, null));
		// A generated name lets several such elements coexist without id clashes.
		parserContext.getReaderContext().registerWithGeneratedName(rootBd);
		
		return rootBd;
	}

}
