package com.vellelia.oss.spring.core.io;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource loader that is able to load resources that does not actually exist literally in the context of
 * the current file system, for example, in a virtual file system.
 */
public abstract class AbstractExtensibleResourceLoader extends AbstractConfigurableResourceLoader implements ExtensibleResourceLoader {
	private static final Logger log = LoggerFactory.getLogger(AbstractExtensibleResourceLoader.class);
	
	/**
	 * May be null. The array is stored as given, so later changes by the caller are seen here.
	 */
	protected String[] basePaths;
	
	public void setBasePaths(String[] basePaths) {
		this.basePaths = basePaths;
		if(log.isDebugEnabled()) {
			// Logs a null array as "NONE".
			log.debug("basePaths set: \"{}\"", basePaths == null ? "NONE" : Arrays.asList(basePaths));
		}
	}
	
}
