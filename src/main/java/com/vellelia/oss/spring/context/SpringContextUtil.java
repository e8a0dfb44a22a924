/*
 * Static helpers that fetch beans from the root web application context bound to a servlet
 * context. Each bean method has one overload taking the servlet context directly and one taking a
 * request. The request overloads reach the servlet context through the request's session. If no
 * root context is registered, getWebApplicationContext yields null and the following getBean call
 * fails.
 */
package com.vellelia.oss.spring.context;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A static utility class to get a Spring Component in a servlet scope
 */
public class SpringContextUtil {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private SpringContextUtil() {
        
    }

    public static <T> T getSpringBean(ServletContext sc, Class<T> cls) {
        ApplicationContext ac = getSpringCtx(sc);
        return ac.getBean(cls);
    }
    
    public static <T> T getSpringBean(ServletRequest req, Class<T> cls) {
        ApplicationContext ac = getSpringCtx(req);
        return ac.getBean(cls);
    }
    
    public static <T> T getSpringBean(ServletContext sc, String beanId, Class<T> cls) {
        ApplicationContext ac = getSpringCtx(sc);
        return ac.getBean(beanId, cls);
    }
    
    public static <T> T getSpringBean(ServletRequest req, String beanId, Class<T> cls) {
        ApplicationContext ac = getSpringCtx(req);
        return ac.getBean(beanId, cls);
    }
    
    public static <T> Map<String, T> getSpringBeans(ServletContext sc, Class<T> cls) {
        ApplicationContext ac = getSpringCtx(sc);
        return ac.getBeansOfType(cls);
    }
    
    public static <T> Map<String, T> getSpringBeans(ServletRequest req, Class<T> cls) {
        ApplicationContext ac = getSpringCtx(req);
        return ac.getBeansOfType(cls);
    }
    
    private static ApplicationContext getSpringCtx(ServletContext sc) {
        return WebApplicationContextUtils.getWebApplicationContext(sc);
    }
    
    private static ApplicationContext getSpringCtx(ServletRequest req) {
        // The cast requires an HttpServletRequest, and getSession() creates a session when the
        // request has none.
        ServletContext sc = ((HttpServletRequest)req).getSession().getServletContext();
        return getSpringCtx(sc);
    }

}
