/*
 * Singleton cache of named configurations. On first use it picks the loader bean named by the
 * CONFIGURATION_LOADER_TYPE init parameter. loadConfiguration then handles each name not yet
 * cached: it takes the Spring bean of that name only for its class, asks the loader for a fresh
 * instance and caches it. getConfiguration reads the cache, and invalidateConfiguration empties it
 * so later loads read again.
 */
package com.peldeza.cl.parameters;

import com.peldeza.cl.util.GeneralConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.extensions.spring.receivers.ApplicationContextHolder;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConfigurationManager {

	private static Logger logger = Logger
			.getLogger(ConfigurationManager.class);
	
	private static volatile ConfigurationManager configurationLoaderManager = null;
	
	
	private static  Map<String,PeldezaConfiguration> configurations;
	
	private static ConfigurationLoader configurationLoader;
	
	
	
	
	private ConfigurationManager() {
		
	}
	
	
	public static ConfigurationManager getInstance() {
		if(configurationLoaderManager == null) {
			synchronized (logger) {
				if (configurationLoaderManager == null) {
					configurations = Collections.synchronizedMap(new HashMap<String,PeldezaConfiguration>());
					
					String configurationLoaderName = WebParamterSupplier.getParametrValueByKey("CONFIGURATION_LOADER_TYPE");
					
					// The parameter value is a Spring bean name, for example
					// jsonConfigurationLoader, the name JsonConfigurationLoader registers under.
					configurationLoader = (ConfigurationLoader) (ApplicationContextHolder.getContext().getBean(configurationLoaderName));
					// published last, once the map and the loader are set
					configurationLoaderManager = new ConfigurationManager();
				}
			}
		}
		return configurationLoaderManager;
	}
	
	public ConfigurationLoader getConfigurationLoader() {
	    return configurationLoader;
	}

	
	public void addConfiguration(String key,PeldezaConfiguration configuration) {
		configurations.put(key, configuration);
	}
	
	
	public PeldezaConfiguration getConfiguration(String configurationName) {
		return configurations.get(configurationName);
	}
	
	public void loadConfiguration(String mainConfiguration,
			String[] additonalsConfigurations) {

		loadSingleConfiguration(mainConfiguration);

		// A null or empty extra array is allowed and blank names in it are skipped; the main name
		// is loaded in every case.
		if (ArrayUtils.isNotEmpty(additonalsConfigurations)) {
			for (String configuration : additonalsConfigurations) {
				if (StringUtils.isNoneBlank(configuration)) {
					loadSingleConfiguration(configuration);
				}
			}
		}
	}
	
	public void invalidateConfiguration() {
		configurations.clear();
	}


	private void loadSingleConfiguration(String configurationName) {
		
		// A name already cached returns at once, so a reload needs invalidateConfiguration first.
		if(configurations.get(configurationName) != null) {
			return;
		}
		
		synchronized (logger) {

			PeldezaConfiguration configuration = (PeldezaConfiguration) (ApplicationContextHolder
					.getContext().getBean(configurationName));
			
			// The loader's result replaces any cached value; a null result, as when no
			// configuration path is set, leaves the name counted as not loaded.
			configurations.put(configurationName,configurationLoader.loadConfiguration(configuration.getClass(),configurationName,GeneralConstants.NULL_CUSTOMER_ID));
		}

	}
	

}
