/*
 * Contract for reading a named configuration into an instance of the given PeldezaConfiguration
 * subclass.
 */
package com.peldeza.cl.parameters;

public interface ConfigurationLoader {
	PeldezaConfiguration loadConfiguration(
			Class<? extends PeldezaConfiguration> configClass,
			String configurationName, int customerId);


}
