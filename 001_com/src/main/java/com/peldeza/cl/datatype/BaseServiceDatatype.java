/*
 * Abstract base for Axis2 ADB data beans that carries a datasource name and a
 * TransactionQueryRunner, both held as plain properties for subclasses and callers to set and
 * read.
 */
package com.peldeza.cl.datatype;

import com.gw.peldeza.db.TransactionQueryRunner;

import org.apache.axis2.databinding.ADBBean;

public abstract class BaseServiceDatatype implements ADBBean {

	private static final long serialVersionUID = -1884933807289803844L;

	private String datasourceName;

    /**
     * Package-private, so subclasses in this package can reach it directly as well as through the
     * accessors.
     */
    TransactionQueryRunner queryRunner; 

	@SuppressWarnings("unused")
    public String getUsername() {
		return null;
	}

	@SuppressWarnings("unused")
    public void setUsername(String username) {
	}

	@SuppressWarnings("unused")
    public String getPassword() {
		return null;
	}

	@SuppressWarnings("unused")
    public void setPassword(String password) {
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public TransactionQueryRunner getQueryRunner() {
		return queryRunner;
	}

	public void setQueryRunner(TransactionQueryRunner queryRunner) {
		this.queryRunner = queryRunner;
	}

}
