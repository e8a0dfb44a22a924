/*
 * Starts the example webapp as its web.xml would: ContextLoaderListener builds the root context,
 * then a DispatcherServlet builds a child context under it, both of class
 * EnhancedXmlWebApplicationContext. start runs once and fills the static fields the tests share.
 * The tests check prefix-based resource loading in each context, SpringContextUtil lookups from a
 * servlet context and from a request, and the example servlet's answers.
 */
package com.vellelia.oss.spring.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.serializer.SerializeConfig;
import com.vellelia.oss.spring.core.io.ConfigurableResourceLoader;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContextEvent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The example webapp's contexts, joined as its web.xml does, with one more loader in the servlet
 * context.
 */
public class WebContextTest {

	/**
	 * Paths are read from the file system under src/example/webapp, relative to the working
	 * directory.
	 */
	private static final MockServletContext servletContext =
			new MockServletContext("src/example/webapp", new FileSystemResourceLoader());

	private static final DispatcherServlet servlet = new DispatcherServlet();

	private static WebApplicationContext child;

	@BeforeClass
	public static void start() throws Exception {
		servletContext.addInitParameter("contextClass", EnhancedXmlWebApplicationContext.class.getName());
		servletContext.addInitParameter("contextConfigLocation", "/WEB-INF/root-context.xml");
		// The listener reads these two init parameters, builds and refreshes the root context and
		// stores it in the servlet context, where the servlet later finds it as its parent; so it
		// must run before servlet.init.
		new ContextLoaderListener().contextInitialized(new ServletContextEvent(servletContext));
		MockServletConfig config = new MockServletConfig(servletContext);
		config.addInitParameter("contextClass", EnhancedXmlWebApplicationContext.class.getName());
		// Locations are separated by spaces; the second, classpath loader.xml, is what gives this
		// child context its test: prefix.
		config.addInitParameter("contextConfigLocation", "/WEB-INF/servlet-context.xml classpath:loader.xml");
		servlet.init(config);
		child = servlet.getWebApplicationContext();
	}

	private static MockHttpServletResponse get(String uri) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest(servletContext, "GET", uri), response);
		return response;
	}

	@Test
	public void locationsGoToTheLoaderOfTheirPrefix() throws Exception {
		// from the parent's loader, and from this context's
		assertTrue(child.getResource("conf:data.json").getURL().getPath().endsWith("/WEB-INF/conf/data.json"));
		assertTrue(child.getResource("test:loader.xml").exists());
		// a parent does not see its child's loaders
		assertFalse(child.getParent().getResource("test:loader.xml").exists());
		// An unknown prefix yields a resource that does not exist rather than an exception, and a
		// null location below yields null.
		assertFalse(child.getResource("unknown:loader.xml").exists());
		assertTrue(child.getResource("classpath:loader.xml") instanceof ClassPathResource);
		assertNull(child.getResource(null));
	}

	@Test
	public void springContextUtilGetsRootBeans() {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		// the parametrized location is read through the prefix, ${env} from the first one
		assertEquals("hello from dev.properties",
				SpringContextUtil.getSpringBean(servletContext, "settings", Properties.class).getProperty("greeting"));
		assertEquals(Arrays.asList("alpha", "beta"), SpringContextUtil.getSpringBean(request, "hosts", List.class));
		// Both lookups reach the same root bean instance.
		assertTrue(SpringContextUtil.getSpringBean(servletContext, SerializeConfig.class)
				== SpringContextUtil.getSpringBean(request, SerializeConfig.class));
		assertEquals(1, SpringContextUtil.getSpringBeans(servletContext, ConfigurableResourceLoader.class).size());
		assertEquals(1, SpringContextUtil.getSpringBeans(request, SerializeConfig.class).size());
	}

	@Test
	public void exampleServletAnswers() throws Exception {
		// /page forwards to the JSP, /data writes an empty JSON object, /go redirects, and /static
		// serves the file's text.
		assertEquals("/WEB-INF/jsp/page.jsp", get("/page").getForwardedUrl());
		assertEquals("{}", get("/data").getContentAsString());
		assertEquals("/page", get("/go").getRedirectedUrl());
		assertEquals("hello from the static folder\n", get("/static/hello.txt").getContentAsString());
	}
}
