/*
 * Root object of the datasources configuration, holding the list of named datasource entries.
 */
package com.peldeza.cl.dbcp;

import com.peldeza.cl.parameters.PeldezaConfiguration;

import java.io.Serializable;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * As a Spring component its default bean name is datasources, which ConfigurationManager looks up
 * to learn which class to load that configuration into.
 */
@Component
public class Datasources extends PeldezaConfiguration implements Serializable {


	private static final long serialVersionUID = 6925706312809141675L;

	private List<DatasourceConfiguration> datasources;

	public List<DatasourceConfiguration> getDatasources() {
		return datasources;
	}

	public void setDatasources(List<DatasourceConfiguration> datasources) {
		this.datasources = datasources;
	}

}
