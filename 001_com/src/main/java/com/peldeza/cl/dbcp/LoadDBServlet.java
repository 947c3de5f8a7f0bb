/*
 * Servlet that builds the database connection pools at startup from datasources.json in the
 * configured folder, and can drop and rebuild them on request. Both paths first check that the
 * file exists, then log rather than throw any load failure.
 */
package com.peldeza.cl.dbcp;

import com.peldeza.cl.parameters.WebParamterSupplier;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class LoadDBServlet
 */
public class LoadDBServlet extends HttpServlet {

    private static final long serialVersionUID = 1030171316313776395L;

    private static Logger logger = Logger.getLogger(LoadDBServlet.class);

    

    @Override
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	// Must run before loadConf, because the configuration folder and the loader type are read from
	// init parameters through WebParamterSupplier.
	WebParamterSupplier.setServletContext(config.getServletContext());
	 
	loadConf();
    }

    public void clearAndLoadConf() {
	if(fileExists()) {
	try {
	    // Only the pools are cleared here; ConfigurationManager keeps its cached datasources
	    // entry, so the rebuild uses that cached configuration instead of reading the file again.
	    PeldezaDataSourceManager.getInstance().invalidateConfiguration();
	    PeldezaDataSourceManager.getInstance().loadDataSourceConfiguration();
	} catch (Exception e) {
	    logger.error("Can't load Datasource configuration!!! ", e);
	}
	}
    }
    
    public void loadConf() {
	if(fileExists()) {
		try {
		    PeldezaDataSourceManager.getInstance().loadDataSourceConfiguration();
		} catch (Exception e) {
		    logger.error("Can't load Datasource configuration!!! ", e);
		}
		}
    }

    private boolean fileExists() {
	String path = WebParamterSupplier.getParametrValueByKey("PATH_TO_CONFIGURATION");

	File f = new File(path + File.separator + "datasources.json");
	
	if(f.exists() && !f.isDirectory()) { 
	    return true;
	} else {
	    return false;
	}
    }
    
}
