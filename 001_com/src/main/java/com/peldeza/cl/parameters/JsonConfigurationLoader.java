/*
 * Loader that reads each configuration from a JSON file named after it in the folder given by the
 * PATH_TO_CONFIGURATION init parameter, and maps it with Jackson onto the requested class. It can
 * also list the files in that folder by name suffix.
 */
package com.peldeza.cl.parameters;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Service;

@Service("jsonConfigurationLoader")
public class JsonConfigurationLoader implements ConfigurationLoader {

	private static Logger logger = Logger.getLogger(JsonConfigurationLoader.class);

	@Override
	public PeldezaConfiguration loadConfiguration(
			Class<? extends PeldezaConfiguration> configClass,
			String configurationName, int customerId) {
		String path = WebParamterSupplier.getParametrValueByKey("PATH_TO_CONFIGURATION");
		// With no path set the method returns null instead of failing; a path that is not a
		// directory throws.
		if (StringUtils.isNoneEmpty(path)) {
			if(!Files.isDirectory(Paths.get(path))) {
				throw new RuntimeException("Configuration path: " + path + " Does not exists!");
			}
			ObjectMapper mapper = new ObjectMapper();

			try {
				// For example, configurationName datasources reads datasources.json inside the
				// configured folder.
				String jsonFileName = configurationName + ".json";
				return mapper.readValue(
						new File(path + File.separator + jsonFileName),
						configClass);
			} catch (IOException e) {
			    String message = "Can't not load configuartion:  " + configClass;
				logger.error(message,e);
				throw new RuntimeException(message,e);
			}

		}
		return null;
	}
	
	
	
    public static List<File> getFilesByPattern(String pattern) {

	String path = WebParamterSupplier
		.getParametrValueByKey("PATH_TO_CONFIGURATION");
	File dir = new File(path);

	final String ext = pattern;
	

	return Arrays.asList(dir.listFiles(new FilenameFilter() {

	    @Override
	    public boolean accept(File dir, String name) {
		// Matches on suffix only, so a pattern of .json accepts every file whose name ends that
		// way.
		return name.endsWith(ext);
	    }
	}));

    }

}
