/*
 * Keeps the web application's ServletContext in a static field when the servlet initializes, so
 * static code such as ConfigurationLoader can read context init parameters.
 */
package com.peldeza.cl.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class PeldezaInitServlet extends HttpServlet{

    private static final long serialVersionUID = 8753119410347290669L;
    
    private static ServletContext servletContext;
    
    
    @Override
    public void init(ServletConfig config) throws ServletException {
    	 super.init(config);
         setServletContext(config.getServletContext());
    }
    
    
    public static String getParametrValueByKey(String key){
    	// Before init has run no context is set, so every key gives null.
    	if(servletContext != null){
    		return servletContext.getInitParameter(key);
    	}
    	return null;
    }

    public static void setServletContext(ServletContext servletContextInput) {

        servletContext = servletContextInput;
    }

}
