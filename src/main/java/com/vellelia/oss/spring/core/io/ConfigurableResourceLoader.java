/*
 * Resource loader bound to a location prefix; the prefix includes the terminator, as in "pre:".
 */
package com.vellelia.oss.spring.core.io;

import org.springframework.core.io.ResourceLoader;

public interface ConfigurableResourceLoader extends ResourceLoader {
	/**
	 * Interface field, so it is implicitly public static final.
	 */
	public static char PREFIX_TERMINATOR = ':';
	
	public String getLocationPrefix();
	
	public void setLocationPrefix(String prefix);
}
