/*
 * Process-wide registry of named JDBC pools and their configurations. loadDataSourceConfiguration
 * pulls the datasources configuration through ConfigurationManager and, for each entry, builds a
 * commons-dbcp BasicDataSource and records the entry by name. Lookups then read the two concurrent
 * maps. invalidateConfiguration closes and forgets the pools, so a following load can build them
 * again.
 */
package com.peldeza.cl.dbcp;

import com.peldeza.cl.parameters.ConfigurationManager;
import com.peldeza.cl.setting.GeneralSettingManager;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class PeldezaDataSourceManager {

	private static Logger logger = Logger
			.getLogger(PeldezaDataSourceManager.class);

	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built
	 * instance.
	 */
	private static volatile PeldezaDataSourceManager dataSourceManager;

	private Map<String, DataSource> datasources = new ConcurrentHashMap<String, DataSource>();

	/**
	 * Kept apart from datasources because entries are recorded here even when no pool is built,
	 * and invalidateConfiguration does not clear it.
	 */
	private Map<String, DatasourceConfiguration> configurations = new ConcurrentHashMap<String, DatasourceConfiguration>();

	private PeldezaDataSourceManager() {
	}

	public static PeldezaDataSourceManager getInstance() {
		if (dataSourceManager == null) {
			synchronized (logger) {
				if (dataSourceManager == null) {
					dataSourceManager = new PeldezaDataSourceManager();
				}
			}
		}

		return dataSourceManager;
	}
	
	public void invalidateConfiguration() {
		// close the pools dropped here, else their connections stay open
		for (DataSource datasource : datasources.values()) {
			try {
				((BasicDataSource) datasource).close();
			} catch (SQLException e) {
				logger.error("Can't close datasource", e);
			}
		}
		datasources.clear();
	}
	

	public void loadDataSourceConfiguration() throws Exception {
		// While pools exist a second load does nothing; when none were built, as in deprecated
		// mode, the whole load runs again.
		if (MapUtils.isEmpty(datasources)) {

			ConfigurationManager.getInstance().loadConfiguration("datasources",
					null);

			synchronized (logger) {

				Datasources datasourcesConfiguration = (Datasources) ConfigurationManager
						.getInstance().getConfiguration("datasources");

				if (datasourcesConfiguration != null
						&& CollectionUtils.isNotEmpty(datasourcesConfiguration
								.getDatasources())) {

					for (DatasourceConfiguration datasourceConfiguration : datasourcesConfiguration
							.getDatasources()) {
						
						if(!GeneralSettingManager.getInstance().isDbConnectionDeprecatedMode()) {
							BasicDataSource basicDataSource = new BasicDataSource();
							// Copies same-named properties from the connection settings onto the
							// pool, such as url, username, password and maxActive.
							BeanUtils.copyProperties(basicDataSource,
									datasourceConfiguration.getConnection());

							datasources.put(
									datasourceConfiguration.getDatasourceName(),
									basicDataSource);
						}

						configurations.put(
								datasourceConfiguration.getDatasourceName(),
								datasourceConfiguration);

					}

				}
			}

		}

	}

	
	public DataSource getDatasourceByName(String name) {
		return datasources.get(name);
	}
	
	public DatasourceConfiguration getDatasourceConfigurationByName(String name) {
	    return configurations.get(name);
	}
	
	/**
	 * Live key view of the pool map, so it changes as pools are loaded or cleared.
	 */
	public Set<String> getAllDatasourcesNames() {
	    return datasources.keySet();
	}

}
