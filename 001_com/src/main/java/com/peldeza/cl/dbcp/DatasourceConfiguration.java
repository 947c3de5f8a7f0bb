/*
 * One entry of the datasources configuration: a name paired with the connection settings used to
 * build a pool.
 */
package com.peldeza.cl.dbcp;

import java.io.Serializable;

public class DatasourceConfiguration implements Serializable {

	private static final long serialVersionUID = 3925706312809147625L;

	/**
	 * Key under which PeldezaDataSourceManager stores this entry; a repeated name replaces the
	 * earlier entry.
	 */
	private String datasourceName;

	private ConnectionConfiguration connection;

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public ConnectionConfiguration getConnection() {
		return connection;
	}

	public void setConnection(ConnectionConfiguration connection) {
		this.connection = connection;
	}

}
