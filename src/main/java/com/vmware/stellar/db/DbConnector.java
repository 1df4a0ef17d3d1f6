/*
 * Holds one JDBC connection with its current prepared statement and result set, and gives
 * subclasses a parameterised read helper and a committed update helper. connect opens a connection
 * only when none is usable. query and execute each close the previous statement and result set
 * before preparing a new one. close releases the result set, the statement and the connection, in
 * that order.
 */
package com.vmware.stellar.db;

import com.vmware.stellar.common.MessageConstants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//This class is left intentionally abstract to make sure that the objects cannot be created from this class
public abstract class DbConnector {
	/**
	 * query and execute replace the statement and result set here, and close releases each one and
	 * sets it to null.
	 */
	protected ResultSet moResultSet;
	protected Connection moConnection;
	protected PreparedStatement moStatement;
	protected ResultSetMetaData moResultSetMetaData;

	private static Log mLogger = LogFactory.getLog(DbConnector.class.getCanonicalName());

	/**
	 * Returns a new Properties on each call, so an overload that adds user, password or socket
	 * entries never alters another connector's copy.
	 */
	protected Properties getDefaultProperties(){
		Properties loDbProps = new Properties(){{
				put("allowMultiQueries", "true");
				put("autoReconnect", "true");
				put("maxReconnects", "3");
				put("tcpKeepAlive","true");
			}};
		return loDbProps;
	}
	/**
	 * Nested finally blocks make the statement and connection close even when an earlier close
	 * throws. A null statement or connection field is first recovered from the handle beneath it,
	 * so a result set installed through setMoResultSet still closes its statement and connection.
	 * Each field is nulled only after its own close returns.
	 */
	public void close() throws SQLException {
		try {
			try {
				if (moResultSet != null) {
					if (moStatement == null) {
						moStatement = (PreparedStatement) moResultSet.getStatement();
					}						
					moResultSet.close();
					moResultSet = null;
				}
			} finally { 
				try { 
					if (moStatement != null) {
						if (moConnection == null) {
							moConnection = moStatement.getConnection();
						}
						moStatement.close();
						moStatement = null;
					}
				} finally {				
					if (moConnection != null) {
						moConnection.close();
						moConnection = null;
					}
				} 
			}
		} catch (SQLException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			throw e;
		}
	}
	/**
	 * Reuses the held connection unless it is null or reports closed. The statement and result set
	 * are cleared since they belonged to the old connection, and on failure the connection field
	 * is nulled so the next call retries.
	 */
	public void connect(String dbUrl, Properties props) throws SQLException, DbConnectorException {
		try{
			if(moConnection == null || moConnection.isClosed()){
				mLogger.info(String.format(MessageConstants.gsDbConnectionInfo, dbUrl));
				moConnection = DriverManager.getConnection(dbUrl, props);	
				moStatement = null;
				moResultSet = null;
			}
		}catch(SQLException e){
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			moConnection = null;
			throw e;
		}
	}
	public void connect(String a_sDbUrl) throws SQLException{
		try{
			if(moConnection == null || moConnection.isClosed()){
				mLogger.info(String.format(MessageConstants.gsDbConnectionInfo, a_sDbUrl));
				moConnection = DriverManager.getConnection(a_sDbUrl);
				moStatement = null;
				moResultSet = null;
			}
		}catch(SQLException e){
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			moConnection = null;
			throw e;
		}	
	}


	/**
	 * Because the previous result set is closed first, a ResultSet returned earlier is unusable
	 * after the next query or execute, so callers must read it before then. Arguments bind in
	 * order to parameters 1 to n; a null varargs array binds none.
	 */
	protected ResultSet query(String psql, Object... args) throws SQLException, DbConnectorException {
		if (moResultSet != null) {
			moResultSet.close();
		}
		if (moStatement != null) {
			moStatement.close();
		}
		try{
			if(moConnection == null){
				mLogger.error(MessageConstants.gsDbConnectionFailed);
				throw new DbConnectorException(MessageConstants.gsDbConnectionFailed);
			} 
			moStatement = moConnection.prepareStatement(psql);
			if(args != null){
				for (int i = 0; i < args.length; i++)
					moStatement.setObject(i + 1, args[i]);
			}
			moResultSet = moStatement.executeQuery();

		}catch(SQLException e){
			mLogger.error(String.format(MessageConstants.gsSqlException, psql)+"\n"+
					String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			throw e;
		}


		return moResultSet;
	}
	/**
	 * Runs an update statement with positional arguments and commits it.
	 * Returns the number of affected rows.
	 */
	protected int execute(String psql, Object... posArgs) throws SQLException, DbConnectorException {
		if (moResultSet != null) {
			moResultSet.close();
		}
		if (moStatement != null) {
			moStatement.close();
		}
		int piRowsEffected = 0;

		// With auto-commit off, the commit below or the rollback on failure decides the
		// statement's outcome.
		moConnection.setAutoCommit(false);
		try{				
			moStatement = moConnection.prepareStatement(psql);
			if (posArgs != null) {
				for (int i = 0; i < posArgs.length; i++)
					moStatement.setObject(i + 1, posArgs[i]);
			}
			piRowsEffected = moStatement.executeUpdate();
			moConnection.commit();			
		}catch(SQLException e){
			mLogger.error(String.format(MessageConstants.gsSqlException, psql)+"\n"+String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			try {
				moConnection.rollback();
			} catch (SQLException re) {
				// Attaching the rollback failure as suppressed keeps the statement's own error as
				// the one the caller receives.
				e.addSuppressed(re);
			}
			throw e;
		}

		return piRowsEffected;
	}

	public ResultSet getMoResultSet() {
		return moResultSet;
	}

	public void setMoResultSet(ResultSet moResultSet) {
		this.moResultSet = moResultSet;
	}

	public ResultSetMetaData getMoResultSetMetaData() {
		return moResultSetMetaData;
	}

	public void setMoResultSetMetaData(ResultSetMetaData moResultSetMetaData) {
		this.moResultSetMetaData = moResultSetMetaData;
	}

	public PreparedStatement getMoStatement() {
		return moStatement;
	}

	public void setMoStatement(PreparedStatement moStatement) {
		this.moStatement = moStatement;
	}

	public Connection getMoConnection() {
		return moConnection;
	}

	public void setMoConnection(Connection moConnection) {
		this.moConnection = moConnection;
	}
}
