package com.peldeza.cl.service.configuration;

import com.peldeza.cl.dbcp.DatasourceConfiguration;
import com.peldeza.cl.dbcp.Datasources;
import com.peldeza.cl.exception.ConfigurationLoadingException;
import com.peldeza.cl.servlet.PeldezaInitServlet;

import java.io.File;
import java.io.FileReader;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * This class is responsible of loading configurations from file system
 * 
 * 
 */
@Component
public class ConfigurationLoader {

    private static Logger logger = Logger.getLogger(ConfigurationLoader.class);

    @Autowired
    private Environment env;

    /**
     * Reads <path>/<configurationName>.json and returns its top-level object. Any failure,
     * including a top-level value that is not an object, is logged and rethrown as
     * ConfigurationLoadingException.
     */
    public JSONObject loadConfiguration(String configurationName) {

        // getConfigurationPath runs outside the try, so a missing path reaches the caller as its
        // own ConfigurationLoadingException and is not logged here.
        String path = getConfigurationPath();
        try {
            JSONParser parser = new JSONParser();

            // build the json file name from the configuration path and name
            String jsonFileName = path + File.separator + configurationName + ".json";
            // read json file into json object
            try (FileReader reader = new FileReader(jsonFileName)) {
                return (JSONObject) parser.parse(reader);
            }
        }
        catch (Exception e) {
            String message = "Can't not load configuartion:  " + configurationName;
            logger.error(message, e);

            throw new ConfigurationLoadingException(message, e);
        }

    }

    /*
     * This method is used to load the datasource with the given name from the datasource configurations specified in datasources.json
     * 
     * returns null if no datasource with that name is configured
     */
    public DataSource loadDatasource(String name) {

        // Every call reads datasources.json again and builds a new pool, so callers need to cache
        // the result (ConfigurationManager does).
        String path = getConfigurationPath();

        ObjectMapper mapper = new ObjectMapper();
        try {
            // read json file data into the datasources configuration
            Datasources datasourcesConfiguration = mapper.readValue(new File(path + File.separator + "datasources.json"), Datasources.class);

            if (datasourcesConfiguration != null) {
                synchronized (logger) {
                    // check that there is at least one datasource configured
                    if (datasourcesConfiguration != null && CollectionUtils.isNotEmpty(datasourcesConfiguration.getDatasources())) {
                        for (DatasourceConfiguration datasourceConfiguration : datasourcesConfiguration.getDatasources()) {
                            // The first entry with a matching name wins and later entries with the
                            // same name are never read.
                            if (datasourceConfiguration.getDatasourceName().equals(name)) {
                                BasicDataSource basicDataSource = new BasicDataSource();
                                // Copies the connection object onto the pool by property name.
                                // Keys with no matching BasicDataSource setter are skipped.
                                BeanUtils.copyProperties(basicDataSource, datasourceConfiguration.getConnection());
                                return basicDataSource;
                            }

                        }
                        return null;
                    }
                    else {
                        return null;
                    }
                }

            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            // Mapping and copy errors are wrapped in a plain RuntimeException, not
            // ConfigurationLoadingException.
            String message = "Can't not load DB configuartion:  ";
            logger.error(message, e);

            throw new RuntimeException(message, e);
        }

    }

    /**
     * Reads generalSetting.json on every call. A missing or unparsable file is logged at info and
     * gives null, the same as an absent key.
     */
    public Object getGeneralConfigurationEntry(String key) {
        String path = getConfigurationPath();

        JSONParser parser = new JSONParser();
        JSONObject obj = null;
        try (FileReader reader = new FileReader(path + File.separator + "generalSetting.json")) {
            obj = (JSONObject) parser.parse(reader);
        }
        catch (Exception e) {
            logger.info("Failed to init general setting:" + e.toString());
            return null;
        }

        return obj.get(key);
    }

    /**
     * The Spring property takes precedence over the servlet init parameter, and a blank value
     * counts as unset. Throws if neither is set.
     */
    public String getConfigurationPath() {
        // first check if the path is set in the spring environment
        String path = env.getProperty("peldeza.configuration.path");
        logger.info("conf path:  " + path);
        if (StringUtils.isNotBlank(path))
            return path;
            
        // if not the check the path from web params
        path = PeldezaInitServlet.getParametrValueByKey("PATH_TO_CONFIGURATION");

        logger.info("web path is: " + path);

        // The servlet parameter is null until PeldezaInitServlet.init has run, so before that only
        // the Spring property can supply the path.
        if (StringUtils.isBlank(path))
            throw new ConfigurationLoadingException("No configuration path is set");

        return path;
    }
}
