package com.vellelia.oss.example;

import com.vellelia.oss.spring.core.io.AbstractExtensibleResourceLoader;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * A loader of the caller's own, as the example and the tests use it: reads "&lt;prefix&gt;name" as
 * the first of basePath + name that exists, through the application context.
 */
public class BasePathResourceLoader extends AbstractExtensibleResourceLoader implements ResourceLoaderAware {

	private ResourceLoader resourceLoader;

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public Resource getResource(String location) {
		String name = location.substring(locationPrefix.length());
		Resource resource = null;
		for (String basePath : basePaths) {
			resource = resourceLoader.getResource(basePath + name);
			if (resource.exists()) {
				break;
			}
		}
		return resource;
	}
}
