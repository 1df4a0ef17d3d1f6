package com.vmware.stellar.db;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.MessageConstants;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * DbConnector over one SQLite file. query and execute reconnect when an earlier close() ended the
 * connection, so one object can be closed and used again.
 */
public class SqliteConnector extends DbConnector {
	private String moDbUrl;

	static {
		try {
			Class.forName(Constants.gsSqliteJdbcDriver);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public SqliteConnector(String dbFilePath) throws SQLException, DbConnectorException {
		if (dbFilePath == null || dbFilePath.trim().isEmpty()) {
			throw new DbConnectorException(MessageConstants.gsSqliteDbPathError);
		}
		moDbUrl = String.format(Constants.gsSqliteDbUrlTemplate, dbFilePath);
		connect(moDbUrl);
	}

	@Override
	public ResultSet query(String psql, Object... args) throws SQLException, DbConnectorException {
		connect(moDbUrl);
		return super.query(psql, args);
	}

	@Override
	public int execute(String psql, Object... posArgs) throws SQLException, DbConnectorException {
		connect(moDbUrl);
		return super.execute(psql, posArgs);
	}

	public String getMoDbUrl() {
		return moDbUrl;
	}
}
