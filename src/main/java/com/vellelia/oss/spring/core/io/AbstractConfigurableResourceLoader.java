/*
 * Default resource loader that carries a configurable location prefix, starting at "pre:", for
 * prefix-based routing.
 */
package com.vellelia.oss.spring.core.io;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.StringUtils;

public abstract class AbstractConfigurableResourceLoader extends DefaultResourceLoader implements ConfigurableResourceLoader {
	// as an default example
	public static String DEFAULT_PREFIX = "pre" + PREFIX_TERMINATOR;
	
	protected String locationPrefix = DEFAULT_PREFIX;
	
	@Override
	public String getLocationPrefix() {
		return this.locationPrefix;
	}

	@Override
	public void setLocationPrefix(String prefix) {
		// A null or blank prefix is ignored and the old one kept. A prefix without a trailing ':'
		// is stored but never equals a prefix taken from a location.
		if(StringUtils.hasText(prefix)) {
			this.locationPrefix = prefix;
		}
	}

}
