/*
 * Routes resource lookups by location prefix to ConfigurableResourceLoader beans found in this
 * context and its ancestors, and otherwise uses the normal web-context loading. getResource sends
 * any location Spring already treats as a URL straight to the superclass. For other locations,
 * getMatchedResourceLoader takes the prefix up to and including ':' and looks it up in a cached
 * prefix-to-loader map. On a cache miss it rebuilds the map from a recursive bean scan. Matching
 * only happens once the bean factory exists; before that, every non-URL location uses the default
 * loading.
 */
package com.vellelia.oss.spring.context;

import com.vellelia.oss.spring.core.io.ConfigurableResourceLoader;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * <p>
 * Enhanced Spring XML WebApplication Context. It enables extension of typical file path reference forms such as  
 * 'classpath:xxx'. Any <code>ConfigurableResourceLoader</code> registered in the ApplicationContext(including
 * in parent ApplicationContext) will be applied to locations starting with its location prefix.
 * </p>
 */
public class EnhancedXmlWebApplicationContext extends XmlWebApplicationContext {
	private static Logger logger = LoggerFactory.getLogger(EnhancedXmlWebApplicationContext.class);
	
	/**
	 * Keyed by each loader's own prefix and replaced by a new table on every rescan; stays null
	 * until a scan finds at least one loader.
	 */
	private Map<String, ConfigurableResourceLoader> configurableResourceLoaders;
	
	/**
	 * Returns the text up to and including the first ':'; for example, "vfs:conf/app.xml" gives
	 * "vfs:". Blank text, or text with no colon, gives null, so only prefixes that themselves end
	 * in ':' can match.
	 */
	private String getLocationPrefix(String location) {
		if(!StringUtils.hasText(location)) {
			return null;
		}
		int sepPos = location.indexOf(ConfigurableResourceLoader.PREFIX_TERMINATOR);
		if(sepPos == -1) {
			return null;
		}
		return location.substring(0, sepPos + 1);
	}
	
	/**
	 * Recurses up the parent chain; parent entries are put after this context's beans, so on a
	 * bean-name clash the ancestor's loader wins.
	 */
	private Map<String, ConfigurableResourceLoader> getAllConfigurableResourceLoadersInContext(ApplicationContext ctx) {		
		Map<String, ConfigurableResourceLoader> inThisCtx = ctx.getBeansOfType(ConfigurableResourceLoader.class);
		
		if(ctx.getParent() != null) {
			Map<String, ConfigurableResourceLoader> inParentCtx = getAllConfigurableResourceLoadersInContext(ctx.getParent());
			if(!CollectionUtils.isEmpty(inParentCtx)) {
				inThisCtx.putAll(inParentCtx);
			}
		}
		
		return inThisCtx;
	}
	
	/**
	 * Returns null when the bean factory is not ready, when the location has no prefix, or when no
	 * registered loader claims the prefix.
	 */
	private ConfigurableResourceLoader getMatchedResourceLoader(String location) {
		logger.info("search matching resourceLoader for {}", location);
		
		if(!hasBeanFactory()) {
			logger.warn("enhanced resourceLoaders only work after spring BeanFactory initialized.");
			return null;
		}
		
		String prefix = getLocationPrefix(location);
		if(prefix == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("either can be handled by the DefaultResourceLoader, or is unrecognized");
			}
			return null;
		}
				
		// try using already cached ResourceLoader
		if(!CollectionUtils.isEmpty(configurableResourceLoaders)) {
			ConfigurableResourceLoader knownResourceLoader = configurableResourceLoaders.get(prefix);
			if(knownResourceLoader != null) {
				logger.info("matched resourceLoader found: {}", knownResourceLoader);
				return knownResourceLoader;
			}
		}
		
		// lookup in spring context
		Map<String, ConfigurableResourceLoader> resLoadersInCtx = getAllConfigurableResourceLoadersInContext(this);
		if(!CollectionUtils.isEmpty(resLoadersInCtx)) {
			if(logger.isDebugEnabled()) {
				logger.debug("caching/refreshing all ConfigurableResourceLoaders in the ApplicationContext, total: {}", resLoadersInCtx.size());
			}
			this.configurableResourceLoaders = new Hashtable<String, ConfigurableResourceLoader>();
			ConfigurableResourceLoader targetLoader = null;
			// When several loaders share a prefix, the last one iterated is both cached and
			// returned, because put and the assignment both overwrite.
			for(Map.Entry<String, ConfigurableResourceLoader> beanEntry : resLoadersInCtx.entrySet()) {
				ConfigurableResourceLoader bean = beanEntry.getValue();
				
				configurableResourceLoaders.put(bean.getLocationPrefix(), bean);
				
				if(bean.getLocationPrefix().equals(prefix)) {
					targetLoader = beanEntry.getValue();
				}
			}
			if(targetLoader != null) {
				logger.info("matched resourceLoader found: {}", targetLoader);
				return targetLoader;
			}
		}
		
		return null;
	}
	
	@Override
	public Resource getResource(String location) {
		if(logger.isDebugEnabled()) {
			logger.debug("loading [{}]", location);
		}
		
		// A null location returns null rather than throwing.
		if(location == null) {
			logger.error("location can NOT be null");
			return null;
		}
		
		// Locations Spring already recognises, including "classpath:" and "classpath*:" forms,
		// bypass the lookup, so a loader registered under such a prefix is never consulted.
		if(ResourceUtils.isUrl(location) || ResourcePatternUtils.isUrl(location)) {
			return super.getResource(location);
		}
		
		ConfigurableResourceLoader delegatedResourceLoader = getMatchedResourceLoader(location);
		// Refuses to hand the call back to this same context, which would recurse into
		// getResource.
		if(delegatedResourceLoader != null && delegatedResourceLoader != this) {
			logger.info("loading [{}] by {}", location, delegatedResourceLoader.getClass());
			return delegatedResourceLoader.getResource(location);
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("loading [{}] by default {}", location, this.getClass());
		}
		
		return super.getResource(location);
	}

}
