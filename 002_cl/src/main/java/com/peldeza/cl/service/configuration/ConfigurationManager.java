/*
 * Caches JSON configurations, datasources and general setting entries by name, each in its own
 * map, and fills a missing entry from ConfigurationLoader on first request. Each getter checks the
 * map, locks, then checks again. The lock is the static logger, so all three caches and every
 * instance share it, and only one load runs at a time. invalidateConfiguration closes the cached
 * pools and empties the caches, so the next requests read the files again.
 */
package com.peldeza.cl.service.configuration;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * It holds [name,value] of configurations
 * 
 * 
 */
@Configuration
@Scope(value = "singleton")
public class ConfigurationManager {

    private static Logger logger = Logger.getLogger(ConfigurationManager.class);

    /**
     * The synchronized wrappers keep single get and put calls consistent, while the
     * check-then-load steps rely on the logger lock.
     */
    private Map<String, JSONObject> configurations = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    
    private Map<String, DataSource> datasources = Collections.synchronizedMap(new HashMap<String, DataSource>());
    
    private Map<String, Object> generalConfiguration = Collections.synchronizedMap(new HashMap<String, Object>());
    
    @Autowired
    ConfigurationLoader configurationLoader;

    public JSONObject getConfiguration(String name) {
          
        JSONObject configuration = configurations.get(name);
        if (configuration == null) {

            synchronized (logger) {

                // another thread may have loaded it while this one waited
                configuration = configurations.get(name);
                if (configuration == null) {
                    configuration = configurationLoader.loadConfiguration(name);

                    // A failed load throws from the loader, so nothing is cached and the next call
                    // tries again.
                    configurations.put(name, configuration);
                }

            }

        }

        return configuration;

    }
    
    public DataSource getDatasourceByName(String name) {
        
        DataSource datasource = datasources.get(name);
        if (datasource == null) {

            synchronized (logger) {

                // another thread may have made the pool while this one waited
                datasource = datasources.get(name);
                if (datasource == null) {
                    datasource = configurationLoader.loadDatasource(name);

                    // When no datasource has this name the loader returns null. The null is
                    // stored, but get still returns null, so each later call reads the file again.
                    datasources.put(name, datasource);
                }

            }

        }

        return datasource;

    }
    
    public Object getGeneralConfguration(String name) {
        
        Object obj = generalConfiguration.get(name);
        if(obj == null) {
            synchronized(logger) {
                obj = generalConfiguration.get(name);
                if (obj == null) {
                    obj = configurationLoader.getGeneralConfigurationEntry(name);
                    // A read failure or an absent key also gives null here, so the lookup repeats
                    // on the next call.
                    generalConfiguration.put(name, obj);
                }
            }
        }
        return obj;
    }
 
    public void invalidateConfiguration() {
        
        configurations.clear();
        
        synchronized (logger) {
            // close the pools dropped here, else their connections stay open
            for (DataSource datasource : datasources.values()) {
                if (datasource != null) {
                    // The loader builds each pool as a BasicDataSource, which the cast relies on.
                    // A close failure is only logged, so the remaining pools still close.
                    try {
                        ((BasicDataSource) datasource).close();
                    } catch (SQLException e) {
                        logger.error("Can't close datasource", e);
                    }
                }
            }
            datasources.clear();
        }
        
        generalConfiguration.clear();
    }

}
