package com.vmware.stellar.db;

import com.vmware.stellar.common.Constants;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Process-wide helper over sqlite-jdbc. Each call opens the database file it is given, runs one
 * statement with positional parameters, copies any rows into a SQLResult and closes again, so the
 * plugin threads share no connection state. Calls are serialized to keep writers from locking each
 * other out of the same file.
 */
public final class Sqlite {
	private static volatile Sqlite _instance;

	private Sqlite() {
	}

	public static Sqlite getInstance() throws ClassNotFoundException {
		if (_instance == null) {
			synchronized (Sqlite.class) {
				if (_instance == null) {
					Class.forName(Constants.gsSqliteJdbcDriver);
					_instance = new Sqlite();
				}
			}
		}
		return _instance;
	}

	private Connection open(String dbPath) throws SQLException {
		return DriverManager.getConnection(String.format(Constants.gsSqliteDbUrlTemplate, dbPath));
	}

	private static void bind(PreparedStatement statement, Object... args) throws SQLException {
		if (args != null) {
			for (int i = 0; i < args.length; i++)
				statement.setObject(i + 1, args[i]);
		}
	}

	/**
	 * Returns the first row's valueCol where keyCol equals key, or null when no row matches.
	 */
	public String getValue(String dbPath, String table, String valueCol, String keyCol, String key) throws SQLException {
		SQLResult result = query(dbPath, "SELECT " + valueCol + " FROM " + table + " WHERE " + keyCol + "=?", key);
		return result.hasNext() ? result.next().get(0) : null;
	}

	/**
	 * Selects selectCols from table where each keyCols[i] equals keyVals[i].
	 */
	public SQLResult getValues(String dbPath, String table, String[] selectCols, String[] keyCols, String[] keyVals) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(",", selectCols)).append(" FROM ").append(table);
		for (int i = 0; i < keyCols.length; i++)
			sql.append(i == 0 ? " WHERE " : " AND ").append(keyCols[i]).append("=?");
		return query(dbPath, sql.toString(), (Object[]) keyVals);
	}

	public synchronized SQLResult query(String dbPath, String sql, Object... args) throws SQLException {
		SQLResult result = new SQLResult();
		try (Connection connection = open(dbPath); PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, args);
			try (ResultSet rows = statement.executeQuery()) {
				result.populate(rows);
			}
		}
		return result;
	}

	/**
	 * Runs an update statement and returns the number of rows it changed.
	 */
	public synchronized int execute(String dbPath, String sql, Object... args) throws SQLException {
		try (Connection connection = open(dbPath); PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, args);
			return statement.executeUpdate();
		}
	}
}
