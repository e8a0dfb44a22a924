/*
 * Builds one Properties object from local properties and an ordered list of property sources, then
 * hands the merged result to the inherited reduce step. Each source's entries are merged in list
 * order, so a key from a later source overwrites the same key from an earlier one. Local
 * properties go either before every source or after every source, depending on a flag. A resource
 * source flagged as parametrized can fail its first load; it is then loaded again, and each of its
 * uris is rewritten from a reduced copy of what has been merged so far. The ResourceLoader must be
 * injected before createProperties runs, because it is passed on to each resource source at that
 * point.
 */
package com.vellelia.oss.spring.beans.factory.config;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * 变量插值支持的{@link org.springframework.core.io.support.PropertiesLoaderSupport}。
 * <p>
 * 实际上，该类的行为与{@link org.springframework.core.io.support.PropertiesLoaderSupport}相同，只不过是在加载资源本身时也支持变量插值。
 * </p>
 */
public class ReduciblePropertiesLoaderSupport extends CompositePropertiesReducer implements ResourceLoaderAware {
    private static final Logger log = LoggerFactory.getLogger(ReduciblePropertiesLoaderSupport.class);
    /**
     * Resolves ${name} and ${name:default} in uris; the true flag leaves unresolvable placeholders
     * as they are instead of failing.
     */
    private final PropertyPlaceholderHelper placeholderHelper = new PropertyPlaceholderHelper("${", "}", ":", true);
    /**
     * 本地属性。
     */
    private Properties localProperties;
    /**
     * 是否在属性合并的最后使用本地属性。
     * <p>
     * 默认为"false"，即本地属性会在最开始使用。
     * </p>
     */
    private boolean localPropertiesLastMerge = false;
    /**
     * The properties sources.
     */
    private List<PropertiesSource> propertiesSources;
    /**
     * Stored only so createProperties can pass it to each ResourcePropertiesSource just before
     * that source loads.
     */
    private ResourceLoader resourceLoader;


    /** {@inheritDoc} */
    protected Properties createProperties() throws IOException {
        Properties result = new Properties();
        // Null and empty local properties are treated the same and are skipped in both merge
        // positions.
        boolean hasLocal = !CollectionUtils.isEmpty(localProperties);
        // When local properties are merged first, any source that has the same key overrides them.
        if (!localPropertiesLastMerge && hasLocal) {
            CollectionUtils.mergePropertiesIntoMap(localProperties, result);
        }
        if (propertiesSources != null && !propertiesSources.isEmpty()) {
            for (PropertiesSource propertiesSource : propertiesSources) {
                // The loader is set on every run, right before getProperties, because a resource
                // source cannot resolve its uris without one.
                if (propertiesSource instanceof ResourcePropertiesSource) {
                    ResourcePropertiesSource resPropsSrc = (ResourcePropertiesSource) propertiesSource;
                    resPropsSrc.setResourceLoader(resourceLoader);
                }
                // mergePropertiesIntoMap puts entries in key by key, so for a duplicate key the
                // value from the source loaded later wins.
                try {
                    CollectionUtils.mergePropertiesIntoMap(propertiesSource.getProperties(), result);
                    log.info("properties loaded: \"{}\"", propertiesSource);
                } catch (PropertiesSourceNotReady e) {
                    // The retry can only see values merged before this source, which means local
                    // properties (when merged first) and sources earlier in the list. A variable
                    // defined by a later source is not available to this uri.
                    log.info("parametrized properties will load again after reducing: \"{}\".", propertiesSource);
                    // 从结果中脱钩
                    Properties propsClone = (Properties) result.clone();
                    // 先归约化（此时已加载的结果中含有变量值）
                    Properties reducedProps = reduce(propsClone);
                    // 尝试第二次加载（已加载的结果中包含变量的值）
                    // 注UriUpdater会在尝试处理uri前先进行变量替换
                    CollectionUtils.mergePropertiesIntoMap(e.tryAgain(new UriUpdater(reducedProps)), result);
                    // Reached only after the retry succeeds; if tryAgain throws, the exception
                    // leaves createProperties.
                    log.info("properties loaded: \"{}\"", propertiesSource);
                }
            }
        }
        // When merged last, local properties override every source value with the same key.
        if (hasLocal && localPropertiesLastMerge) {
            CollectionUtils.mergePropertiesIntoMap(localProperties, result);
        }
        // The unreduced merge is what gets reduced here, so values taken in during a retry are
        // reduced together with everything else.
        return reduce(result);
    }


    /**
     * List order is the merge order, and so it decides which duplicate key wins.
     */
    public void setPropertiesSources(List<PropertiesSource> propertiesSources) {
        this.propertiesSources = propertiesSources;
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setLocalProperties(Properties localProperties) {
        this.localProperties = localProperties;
    }

    public void setLocalPropertiesLastMerge(boolean localPropertiesLastMerge) {
        this.localPropertiesLastMerge = localPropertiesLastMerge;
    }

    /**
     * @see ReduciblePropertiesLoaderSupport#createProperties()
     */
    class UriUpdater implements Function<String, String> {
        private Properties properties;

        UriUpdater(Properties properties) {
            this.properties = properties;
        }

        @Override
        public String apply(String uri) {
            // The value is reduced first and placeholders are replaced after that, both against
            // the same reduced snapshot taken when the retry began.
            String reducedUri = reduceValue(properties, uri);
            return placeholderHelper.replacePlaceholders(reducedUri, properties);
        }
    }


    /**
     * Wraps a ready-made Properties object. It never throws PropertiesSourceNotReady, so it is
     * merged on the first pass.
     */
    public static class MixinPropertiesSource implements PropertiesSource {
        /**
         * 混入的属性
         */
        private Properties mixin;

        @SuppressWarnings("unused")
        public MixinPropertiesSource(Properties mixin) {
            this.mixin = mixin;
        }

        @Override
        public Properties getProperties() {
            return mixin;
        }

        @Override
        public String toString() {
            return "MixinPropertiesSource{" +
                    "mixin=" + mixin +
                    '}';
        }
    }


    public static class ResourcePropertiesSource implements PropertiesSource {
        /**
         * Entries are not trimmed, so a space after a comma stays part of the next uri.
         */
        private static final Splitter normalizedSplitter = Splitter.on(",");
        private String locations;
        /**
         * Defaults to true, so a location that cannot be read is skipped without an error.
         */
        private boolean ignoreNotFound = true;
        private boolean parametrized = false;
        /**
         * Reversal flips which location wins on duplicate keys. With "a.properties,b.properties",
         * b overrides a normally; reversed, a overrides b.
         */
        private boolean reverse = false;
        private Charset charset = Charsets.UTF_8;
        private ResourceLoader resourceLoader;

        public ResourcePropertiesSource(String locations) {
            this.locations = locations;
        }

        @SuppressWarnings("unused")
        public boolean isIgnoreNotFound() {
            return ignoreNotFound;
        }

        @SuppressWarnings("unused")
        public void setIgnoreNotFound(boolean ignoreNotFound) {
            this.ignoreNotFound = ignoreNotFound;
        }

        public boolean isParametrized() {
            return parametrized;
        }

        public void setParametrized(boolean parametrized) {
            this.parametrized = parametrized;
        }

        @SuppressWarnings("unused")
        public String getLocations() {
            return locations;
        }

        @SuppressWarnings("unused")
        public void setLocations(String locations) {
            this.locations = locations;
        }

        public boolean isReverse() {
            return reverse;
        }

        public void setReverse(boolean reverse) {
            this.reverse = reverse;
        }

        @SuppressWarnings("unused")
        public Charset getCharset() {
            return charset;
        }

        @SuppressWarnings("unused")
        public void setCharset(Charset charset) {
            this.charset = charset;
        }

        public void setResourceLoader(ResourceLoader resourceLoader) {
            this.resourceLoader = resourceLoader;
        }

        @Override
        public Properties getProperties() throws IOException {
            // The whole comma-separated locations string is split on every call.
            List<String> uris = normalizedSplitter.splitToList(locations);
            if (reverse) {
                uris = Lists.reverse(uris);
            }
            // Every uri fills this one object, so a key loaded later replaces the same key loaded
            // earlier.
            Properties result = new Properties();
            for (String uri : uris) {
                try {
                    PropertiesLoaderUtils.fillProperties(
                            result, new EncodedResource(resourceLoader.getResource(uri), charset));
                } catch (IOException e) {
                    // Checked before ignoreNotFound, so a parametrized source never skips a failed
                    // uri. It throws on the first IOException and drops anything already loaded.
                    if (parametrized) {
                        throw new PropertiesSourceNotReady(e, this);
                    } else if (!ignoreNotFound) {
                        throw e;
                    }
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return "ResourcePropertiesSource{" +
                    "locations='" + locations + '\'' +
                    '}';
        }
    }
}
