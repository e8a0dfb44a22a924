package com.vellelia.oss.spring.web.servlet.config;

/**
 * Hands the &lt;resources&gt; element to Spring MVC's own parser of that name, the same way as
 * {@link AnnotationDrivenBeanDefinitionParser}.
 */
class ResourcesBeanDefinitionParser extends AnnotationDrivenBeanDefinitionParser {

}
