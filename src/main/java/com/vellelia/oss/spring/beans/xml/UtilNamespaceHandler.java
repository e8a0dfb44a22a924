/*
 * XML namespace handler that turns map, properties and value elements into bean definitions for
 * this library's factory beans. Each parser copies attributes onto bean properties only when they
 * are present, so the factory bean's own defaults stay in effect otherwise. The properties parser
 * is the most involved one: it turns mixins and location children into an ordered list of
 * PropertiesSource bean definitions, collects reducer beans, and reads the element's own prop
 * entries as local properties. The value parser wires a properties reference, a raw value and
 * reducers. Two static helpers match element names with or without a namespace prefix, and pick
 * the single bean, ref or list child that a wrapper element holds.
 */
package com.vellelia.oss.spring.beans.xml;

import com.vellelia.oss.spring.beans.factory.config.MapFactoryBean;
import com.vellelia.oss.spring.beans.factory.config.ReducedValueFactoryBean;
import com.vellelia.oss.spring.beans.factory.config.ReduciblePropertiesFactoryBean;
import com.vellelia.oss.spring.beans.factory.config.ReduciblePropertiesLoaderSupport;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanMetadataElement;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@link org.springframework.beans.factory.xml.NamespaceHandler NamespaceHandler} for the
 * <code>map</code>, <code>properties</code> and <code>value</code> elements.
 */
public class UtilNamespaceHandler extends NamespaceHandlerSupport {
    private static final Logger log = LoggerFactory.getLogger(UtilNamespaceHandler.class);
    /**
     * The scope attribute is shared by the map and properties parsers; the value parser ignores
     * it.
     */
    private static final String SCOPE_ATTRIBUTE = "scope";


    /**
     * {@inheritDoc}
     */
    public void init() {
        // The key is the element's local name inside this namespace, so each element gets exactly
        // one parser.
        registerBeanDefinitionParser("map", new MapBeanDefinitionParser());
        registerBeanDefinitionParser("properties", new PropertiesBeanDefinitionParser());
        registerBeanDefinitionParser("value", new ValueBeanDefinitionParser());
    }


    /**
     * Parser for the <code>&lt;util:map&gt;</code> element.
     *
     * @see MapFactoryBean
     */
    private static class MapBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {
        protected Class<?> getBeanClass(Element element) {
            return MapFactoryBean.class;
        }

        protected void doParse(Element element,
                               ParserContext parserContext,
                               BeanDefinitionBuilder builder) {
            // The delegate parses the map entries with the usual beans-schema rules, so the nested
            // values stay bean metadata and are resolved only when the bean is created.
            Map<Object, Object> parsedMap = parserContext.getDelegate().
                    parseMapElement(element, builder.getRawBeanDefinition());
            builder.addPropertyValue("sourceMap", parsedMap);

            // Class and type names are passed on as strings; the factory bean's property
            // conversion resolves them later.
            String mapClass = element.getAttribute("map-class");
            if (StringUtils.hasText(mapClass)) {
                builder.addPropertyValue("targetMapClass", mapClass);
            }

            String keyType = element.getAttribute("key-type");
            if (StringUtils.hasText(keyType)) {
                builder.addPropertyValue("keyType", keyType);
            }
            String valueType = element.getAttribute("value-type");
            if (StringUtils.hasText(valueType)) {
                builder.addPropertyValue("valueType", valueType);
            }
            String scope = element.getAttribute(SCOPE_ATTRIBUTE);
            // Unlike the attributes above, this uses hasLength, so a whitespace-only scope is
            // still passed to setScope.
            if (StringUtils.hasLength(scope)) {
                builder.setScope(scope);
            }
        }
    }


    /**
     * Parser for the &lt;util:properties/&gt; element.
     */
    private static class PropertiesBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

        protected Class<?> getBeanClass(Element element) {
            return ReduciblePropertiesFactoryBean.class;
        }

        /**
         * Child elements are handled in document order, and that order becomes the merge order of
         * the property sources.
         */
        protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
            boolean logDebugEnabled = log.isDebugEnabled();
            // Boolean.valueOf is true only for "true" in any case; every other value becomes
            // false.
            if (element.hasAttribute("local-go-last")) {
                builder.addPropertyValue("localPropertiesLastMerge",
                        Boolean.valueOf(element.getAttribute("local-go-last")));
            }
            // Null means no global setting, so a location without its own attribute keeps the
            // class default of true.
            Boolean globalIgnoreNotFound =
                    element.hasAttribute("ignore-not-found") ?
                            Boolean.valueOf(element.getAttribute("ignore-not-found")) : null;
            // One call collects both tag names while keeping their document order, so mixins and
            // locations can be interleaved.
            List<Element> propertiesSourceElements = DomUtils.getChildElementsByTagName(element, "mixins", "location");
            ManagedList<BeanMetadataElement> propertiesSources = new ManagedList<>();
            // The list is registered while still empty, and the adds below fill that same list
            // object.
            builder.addPropertyValue("propertiesSources", propertiesSources);

            for (Element propertySourceEl : propertiesSourceElements) {
                // The extracted source is attached to each generated definition so tooling and
                // errors can point back to the XML element.
                Object source = parserContext.extractSource(propertySourceEl);
                if (nodeNameEquals(propertySourceEl, "mixins")) {
                    // Only the first bean, ref or list child is used; a mixins element with none
                    // of these is skipped.
                    Element mixinsEl = getEligibleValueElement(propertySourceEl);
                    if (mixinsEl == null) {
                        if (logDebugEnabled) {
                            log.debug("an dangling element \"mixins\" found.");
                        }
                        continue;
                    }
                    // A list child gives a List here; a bean or ref child gives a single value.
                    // The null second argument means no enclosing bean definition is passed.
                    Object mixins = parserContext.getDelegate().parsePropertySubElement(mixinsEl, null);
                    // Each item of a list becomes its own MixinPropertiesSource in list order, so
                    // later items override earlier ones on duplicate keys.
                    if (mixins instanceof List) {
                        for (Object item : (List) mixins) {
                            appendMixinPropertiesSource(propertiesSources, item, source);
                        }
                    } else {
                        appendMixinPropertiesSource(propertiesSources, mixins, source);
                    }
                } else if (nodeNameEquals(propertySourceEl, "location")) {
                    // The raw uri value may hold several comma-separated locations;
                    // ResourcePropertiesSource splits it when it loads.
                    String uri = propertySourceEl.getAttribute("uri");
                    // A blank uri gives no source at all, rather than a source that would fail
                    // when it loads.
                    if (!StringUtils.hasText(uri)) {
                        if (logDebugEnabled) {
                            log.debug("\"location\" with empty \"uri\" found.");
                        }
                        continue;
                    }
                    RootBeanDefinition propertiesSourceBd =
                            new RootBeanDefinition(ReduciblePropertiesLoaderSupport.ResourcePropertiesSource.class);
                    // These are inner definitions that live only inside the propertiesSources list
                    // and are marked as infrastructure.
                    propertiesSourceBd.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
                    propertiesSourceBd.setSource(source);
                    // add location
                    propertiesSourceBd.getConstructorArgumentValues().addGenericArgumentValue(uri);
                    // add other props
                    MutablePropertyValues propertyValues = propertiesSourceBd.getPropertyValues();
                    // Each flag is set only when its attribute is present, so
                    // ResourcePropertiesSource keeps its field defaults otherwise.
                    if (propertySourceEl.hasAttribute("parametrized")) {
                        propertyValues.addPropertyValue(
                                "parametrized", Boolean.valueOf(propertySourceEl.getAttribute("parametrized")));
                    }
                    if (propertySourceEl.hasAttribute("reverse")) {
                        propertyValues.addPropertyValue(
                                "reverse", Boolean.valueOf(propertySourceEl.getAttribute("reverse")));
                    }
                    if (propertySourceEl.hasAttribute("ignore-not-found")) {
                        propertyValues.addPropertyValue(
                                "ignoreNotFound", Boolean.valueOf(propertySourceEl.getAttribute("ignore-not-found")));
                    } else if (globalIgnoreNotFound != null) {
                        // The global ignore-not-found is used only where the location has no
                        // attribute of its own; a per-location value always takes precedence.
                        propertyValues.addPropertyValue("ignoreNotFound", globalIgnoreNotFound);
                    }
                    // The charset name stays a string here and is converted to a Charset by
                    // property conversion when the bean is created.
                    if (propertySourceEl.hasAttribute("charset")) {
                        propertyValues.addPropertyValue("charset", propertySourceEl.getAttribute("charset"));
                    }
                    propertiesSources.add(propertiesSourceBd);
                }
            }

            // Every reducers child adds to one list, so several reducers elements add up in
            // document order.
            List<Element> reducerElements = DomUtils.getChildElementsByTagName(element, "reducers");
            ManagedList<BeanMetadataElement> reducers = new ManagedList<>();
            builder.addPropertyValue("propertiesReducers", reducers);
            for (Element reducerEl : reducerElements) {
                Element el = getEligibleValueElement(reducerEl);
                if (el == null) {
                    if (logDebugEnabled) {
                        log.debug("an dangling element \"reducers\" found.");
                    }
                    continue;
                }
                Object reducer = parserContext.getDelegate().parsePropertySubElement(el, null);
                if (reducer instanceof List) {
                    reducers.addAll((List<BeanMetadataElement>) reducer);
                } else if (reducer instanceof BeanMetadataElement) {
                    // A single bean or ref result is added as one entry. Anything that is neither
                    // a List nor bean metadata is dropped without a message.
                    reducers.add((BeanMetadataElement) reducer);
                }
            }

            // Reads the prop children of the properties element itself as the local properties.
            Properties localProperties = parserContext.getDelegate().parsePropsElement(element);
            builder.addPropertyValue("localProperties", localProperties);

            String scope = element.getAttribute(SCOPE_ATTRIBUTE);
            if (StringUtils.hasLength(scope)) {
                builder.setScope(scope);
            }
        }

        /**
         * Wraps one mixin value (bean, reference or list item) in a MixinPropertiesSource
         * definition, passing the value as its only constructor argument.
         */
        private void appendMixinPropertiesSource(ManagedList<BeanMetadataElement> holder,
                                                 Object propertiesBd, Object source) {
            RootBeanDefinition propertiesSourceBd =
                    new RootBeanDefinition(ReduciblePropertiesLoaderSupport.MixinPropertiesSource.class);
            propertiesSourceBd.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
            propertiesSourceBd.setSource(source);
            propertiesSourceBd.getConstructorArgumentValues().addGenericArgumentValue(propertiesBd);
            holder.add(propertiesSourceBd);
        }
    }


    /**
     * Parser for the &lt;util:value/&gt; element.
     */
    private static class ValueBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {

        protected Class<?> getBeanClass(Element element) {
            return ReducedValueFactoryBean.class;
        }

        protected void doParse(Element element,
                               ParserContext parserContext,
                               BeanDefinitionBuilder builder) {
            // The properties attribute is always set as a bean reference, whether or not the
            // attribute is present.
            builder.addPropertyReference("properties", element.getAttribute("properties-ref"));
            // The value attribute is stored as given; placeholder and reducer handling happens in
            // ReducedValueFactoryBean.
            builder.addPropertyValue("raw", element.getAttribute("value"));
            if (element.hasAttribute("as-list")) {
                builder.addPropertyValue("asList", Boolean.valueOf(element.getAttribute("as-list")));
            }

            // Same collection rules as in the properties parser, but the list is bound to the
            // property named reducers instead of propertiesReducers.
            List<Element> reducerElements = DomUtils.getChildElementsByTagName(element, "reducers");
            ManagedList<BeanMetadataElement> reducers = new ManagedList<>();
            builder.addPropertyValue("reducers", reducers);
            for (Element reducerEl : reducerElements) {
                Element el = getEligibleValueElement(reducerEl);
                if (el == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("an dangling element \"reducers\" found.");
                    }
                    continue;
                }
                Object reducer = parserContext.getDelegate().parsePropertySubElement(el, null);
                if (reducer instanceof List) {
                    reducers.addAll((List<BeanMetadataElement>) reducer);
                } else if (reducer instanceof BeanMetadataElement) {
                    reducers.add((BeanMetadataElement) reducer);
                }
            }
        }
    }


    /* 以下为辅助方法 */

    private static boolean nodeNameEquals(Node node, String desiredName) {
        // Matching either the qualified name or the local name means a prefixed element such as
        // beans:bean is still accepted.
        return (desiredName.equals(node.getNodeName()) || desiredName.equals(node.getLocalName()));
    }

    /**
     * Returns the first bean, ref or list child element, or null if there is none. Other children,
     * including text and comments, are ignored.
     */
    private static Element getEligibleValueElement(Element parent) {
        NodeList children = parent.getChildNodes();
        Element result = null;
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element &&
                    (nodeNameEquals(node, "bean")
                            || nodeNameEquals(node, "ref")
                            || nodeNameEquals(node, "list"))) {
                // Extra matching children are logged as an error and ignored; the first one found
                // is kept.
                if (result != null) {
                    log.error("\"{}\" must not contain more than one sub-element", parent.getTagName());
                } else {
                    result = (Element) node;
                }
            }
        }
        return result;
    }
}
