/*
 * Starts a DispatcherServlet on a context read from mvc.xml, then checks the ViewResolverHub bean
 * named hub, whose choice of view the tests trace by the prefix of each name, and that the
 * annotation-driven and resources elements serve requests. Greeting is the controller reached
 * through annotation-driven, and its view name goes to the hub.
 */
package com.vellelia.oss.spring.web.servlet.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.support.spring.FastJsonJsonView;
import com.vellelia.oss.spring.web.view.ViewResolverHub;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.InternalResourceView;
import org.springframework.web.servlet.view.RedirectView;

public class MvcNamespaceTest {

	private static final XmlWebApplicationContext ctx = new XmlWebApplicationContext();

	/**
	 * The servlet is handed this context, so init configures and refreshes it instead of creating
	 * its own; the config location must be set before that.
	 */
	private static final DispatcherServlet servlet = new DispatcherServlet(ctx);

	private static ViewResolverHub hub;

	@Controller
	public static class Greeting {
		@GetMapping("/greeting")
		public String greet(Model model) {
			model.addAttribute("greeting", "hi");
			// The json: prefix sends the model to a JSON view.
			return "json:greeting";
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		ctx.setConfigLocation("classpath:mvc.xml");
		servlet.init(new MockServletConfig());
		hub = ctx.getBean("hub", ViewResolverHub.class);
	}

	private static View resolve(String viewName) throws Exception {
		return hub.resolveViewName(viewName, Locale.ROOT);
	}

	private static MockHttpServletResponse get(String uri) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(new MockHttpServletRequest("GET", uri), response);
		return response;
	}

	@Test
	public void hubResolvesByType() throws Exception {
		// URL: gives an InternalResourceView of the rest of the name, json: a view with type
		// text/x-json, and ref: the named bean itself.
		assertEquals("/a.jsp", ((InternalResourceView) resolve("URL:/a.jsp")).getUrl());
		assertEquals("text/x-json", resolve("json:x").getContentType());
		assertSame(ctx.getBean("named"), resolve("ref:named"));
		// no resolver for the type, or its mapping skipped as invalid: the default one
		assertTrue(resolve("other:x") instanceof FastJsonJsonView);
		assertTrue(resolve("bad:x") instanceof FastJsonJsonView);
		// An empty name after the prefix gives null.
		assertNull(resolve("json:"));
	}

	@Test
	public void hubRedirectsByThePlainResolver() throws Exception {
		// The prefix is stripped, as PlainViewResolver does for redirect: and forward:.
		assertEquals("/page", ((RedirectView) resolve("redirect:/page")).getUrl());
		assertEquals("/page", ((InternalResourceView) resolve("forward:/page")).getUrl());
	}

	@Test
	public void annotationDrivenAndResourcesServeRequests() throws Exception {
		MockHttpServletResponse response = get("/greeting");
		// startsWith leaves room for parameters such as a charset after the media type.
		assertTrue(response.getContentType().startsWith("text/x-json"));
		assertEquals("{\"greeting\":\"hi\"}", response.getContentAsString());
		assertEquals("hello\n", get("/static/hello.txt").getContentAsString());
	}
}
