/*
 * Static source of init parameters: the servlet context once it is set, otherwise a map held by
 * ThreadLocalHandler.
 */
package com.peldeza.cl.parameters;

import com.peldeza.cl.util.ThreadLocalHandler;

import java.util.Map;

import javax.servlet.ServletContext;

public class WebParamterSupplier {

	private static ServletContext servletContext;
	
	private WebParamterSupplier() {
		//do not allow call contractor
	}

    public static String getParametrValueByKey(String key) {
		if (servletContext != null) {
			return servletContext.getInitParameter(key);
		}
		
		// The map is stored with ThreadLocalHandler under the key localThreadTesting and is used
		// only when no servlet context has been set.
		Map<String, String> confsFromThread= ThreadLocalHandler.get(Map.class, "localThreadTesting", Map.class);
		
		if(confsFromThread!= null) {
		    return confsFromThread.get(key);
		}

		return null;
	}

	public static void setServletContext(ServletContext servletContextInput) {
		servletContext = servletContextInput;
	}

	public static String getServerInfo() {
		return servletContext.getServerInfo();
	}

}
