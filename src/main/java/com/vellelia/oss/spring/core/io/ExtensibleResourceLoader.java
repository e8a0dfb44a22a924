package com.vellelia.oss.spring.core.io;

/**
 * A resource loader that is able to load resources that does not actually exist literally in the context of
 * the current file system, for example, in a virtual file system.
 */
public interface ExtensibleResourceLoader extends ConfigurableResourceLoader {
	
	/**
	 * Root paths for resolving locations; null is accepted and stored as is.
	 */
	public void setBasePaths(String[] path);
	
}
