package com.vellelia.oss.spring.web.servlet.resource.extension;

import org.springframework.core.io.Resource;

/**
 * <code>定制单页WEB资源的处理</code>.<br>
 * 
 *
 */
public interface ExtendedCmsHttpResourceProvider {
	/**
	 * <code>提供单页WEB资源</code>.
	 * @return
	 */
	Resource getLocation();
}
