/*
 * Runs dbutils queries and updates on one JDBC connection held in a field, with auto-commit off,
 * so every update through the overloads without a Connection argument joins one transaction.
 * Callers run their statements, then call commit or rollback, then closeConnection; nothing here
 * commits or closes on its own. The bean helpers map rows through XsdBeanProcessor so Calendar
 * properties get filled, and queryBeanSequence wraps each mapped row via XsdSequenceBeanProcessor.
 */
package com.gw.peldeza.db;

import com.peldeza.cl.dbcp.ConnectionConfiguration;
import com.peldeza.cl.dbcp.DatasourceConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.log4j.Logger;

public class TransactionQueryRunner extends QueryRunner {
	private static Logger logger = Logger
			.getLogger(TransactionQueryRunner.class);

	protected DataSource ds;

	/**
	 * Shared by every overload that takes no Connection; replaced by setConnection.
	 */
	protected Connection conn;

	public void commit() throws SQLException {
		conn.commit();
	}

	/**
	 * A failed rollback is printed, not thrown, so callers see no error from this method.
	 */
	public void rollback() {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public TransactionQueryRunner(DataSource ds) throws SQLException {
		// The connection is taken once here, not per call, so all later statements share it.
		super(ds, true);
		this.ds = ds;

		conn = ds.getConnection();
		conn.setAutoCommit(false);
	}

	/**
	 * Opens the connection through DriverManager with the configured URL and credentials; the
	 * driver class is loaded first so it can register with DriverManager.
	 */
	public TransactionQueryRunner(DatasourceConfiguration datasourceConfiguration) throws SQLException, ClassNotFoundException {

		ConnectionConfiguration configuration = datasourceConfiguration.getConnection();
		Class.forName(configuration.getDriverClassName());
		
		this.conn = DriverManager.getConnection(
					configuration.getUrl(),
					configuration.getUsername(),
					configuration.getPassword());
		
		conn.setAutoCommit(false);
	}
	
	public int update(String sql, Object[] params) throws SQLException {
		return super.update(this.conn, sql, params);
	}

	public int update(String sql) throws SQLException {
		return super.update(this.conn, sql);
	}

	public int update(String sql, Object param) throws SQLException {
		return super.update(this.conn, sql, param);
	}

	public Object query(String sql, ResultSetHandler rsh) throws SQLException {
		return super.query(this.conn, sql, rsh);
	}

	public Object query(String sql, ResultSetHandler rsh, Object[] params)
			throws SQLException {
		return super.query(this.conn, sql, rsh, params);
	}
	
	/**
	 * Counts by reading the first column of every result row into a list and returning its size,
	 * so a SELECT COUNT(*) query yields 1, while a query returning 3 rows yields 3.
	 */
	public int queryCount(String query, Object... args) throws SQLException {
		
		if (logger.isDebugEnabled()) {
			System.out.println(query);
			for (Object arg: args) {
				logger.debug("> " + arg);
			}
		}
		
		List<?> results = (List<?>)query(query, new ColumnListHandler(), args );
		return results.size();
	}

	/**
	 * Maps only the first row to a new clazz instance; with no rows the handler yields null.
	 */
	public<T> T queryBean(Class<T> clazz, String query, Object... args) throws SQLException {

		if (logger.isDebugEnabled()) {
			System.out.println(query);
			for (Object arg: args) {
				logger.debug("> " + arg);
			}
		}
		
		@SuppressWarnings("unchecked")
		ResultSetHandler bh = new BeanHandler(clazz, new XsdBeanProcessor());
		T bean = (T)query(query, bh, args );
		return bean;
	}

	public<T> List<T> queryBeanList(Class<T> clazz, String query, Object... args) throws SQLException {

		if (logger.isDebugEnabled()) {
			System.out.println(query);
			for (Object arg: args) {
				logger.debug("> " + arg);
			}
		}
		
		@SuppressWarnings("unchecked")
		ResultSetHandler blh = new BeanListHandler(clazz, new XsdBeanProcessor());
		List<T> beans = (List<T>)query(query, blh, args );
		return beans;
	}

	/**
	 * Each row becomes a beanClazz instance, which is then stored through the property named by
	 * setMethod into a fresh sequenceClazz instance; the returned list holds those wrappers, one
	 * per row.
	 */
	public<B, S> List<S>  queryBeanSequence(Class<B> beanClazz, Class<S> sequenceClazz, String setMethod, String query, Object... args) throws SQLException {

		if (logger.isDebugEnabled()) {
			System.out.println(query);
			for (Object arg: args) {
				logger.debug("> " + arg);
			}
		}
		
		@SuppressWarnings("unchecked")
		ResultSetHandler slh = new BeanListHandler(beanClazz, new XsdSequenceBeanProcessor(sequenceClazz, setMethod));
		
		@SuppressWarnings("unchecked")
		List<S> beans = (List)query(query, slh, args );
		return beans;
	}

	public Object query(String sql, Object param, ResultSetHandler rsh)
			throws SQLException {
		return super.query(this.conn, sql, param, rsh);
	}

	public int[] batch(String sql, Object[][] params) throws SQLException {
		return super.batch(this.conn, sql, params);
	}

	/**
	 * Unlike the other overloads, this one uses the connection passed in, not the shared field.
	 */
	@Override
	public int[] batch(Connection conn, String sql, Object[][] params)
			throws SQLException {
		return super.batch(conn, sql, params);
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return this.conn;
	}

	
	/**
	 * Call after commit or rollback; this only closes the shared connection.
	 */
	public void closeConnection() throws SQLException {
		this.conn.close();
	}
}
