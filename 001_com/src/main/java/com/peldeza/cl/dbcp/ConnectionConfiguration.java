/*
 * Holds the JDBC driver class, URL and credentials of one datasource together with its pool limits
 * and abandoned-connection settings, as a serializable JavaBean with a getter and setter per
 * property. The tests write the same property names into the connection object of datasources.json
 * and later read the values back from the BasicDataSource that is built from them.
 */
package com.peldeza.cl.dbcp;

import java.io.Serializable;

import org.apache.commons.pool.impl.GenericObjectPool;

public class ConnectionConfiguration implements Serializable {

	/**
	 * Changing this value makes instances serialized under the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 4925706312809147625L;

	private String driverClassName;

	private String url;

	private String username;

	private String password;

	// unset values keep BasicDataSource's defaults when copied into it

	private int maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;

	/**
	 * Milliseconds a borrower may wait for a free connection once maxActive connections are in
	 * use.
	 */
	private long maxWait = GenericObjectPool.DEFAULT_MAX_WAIT;

	private boolean removeAbandoned;

	/**
	 * In seconds, and used only when removeAbandoned is true. ConfigurationManagerTest reads 60
	 * from a loaded datasource, so a value from the JSON replaces this 300.
	 */
	private int removeAbandonedTimeout = 300;

	private boolean logAbandoned;

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public boolean isRemoveAbandoned() {
		return removeAbandoned;
	}

	public void setRemoveAbandoned(boolean removeAbandoned) {
		this.removeAbandoned = removeAbandoned;
	}

	public int getRemoveAbandonedTimeout() {
		return removeAbandonedTimeout;
	}

	public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
		this.removeAbandonedTimeout = removeAbandonedTimeout;
	}

	public boolean isLogAbandoned() {
		return logAbandoned;
	}

	public void setLogAbandoned(boolean logAbandoned) {
		this.logAbandoned = logAbandoned;
	}

}
