/*
 * Connects to PostgreSQL over TCP or a socket file and, when updates cannot reach it, queues them
 * as literal SQL text in a SQLite file to replay later. Each constructor delegates to one connect
 * overload, which stores the URL and properties reused by every later probe. execute is the hub:
 * in postgres mode it runs the update directly, and on an outage backupQueries inlines the
 * arguments through getStringRep and inserts the text into DDL_BACKUP. In sqlite mode each execute
 * probes with isPostgresReachable and, if that succeeds, syncToPostgres tries a file lock and
 * executePendingQueries replays the queue in _id order. Reads through query are never queued.
 */
package com.vmware.stellar.db;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.common.Settings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostgresConnector extends DbConnector {
	/**
	 * moDbUrl doubles as the key stored with each queued row, so a replay here picks only rows
	 * queued for this URL; moDbProperties is reused for every probe and also carries
	 * backupSqlitePath.
	 */
	private String moDbUrl;
	private Properties moDbProperties;
	private SqliteConnector moSqlConnector;
	/**
	 * True while executePendingQueries loops; execute checks it so a failure hit during a replay
	 * is queued rather than rethrown.
	 */
	private boolean _syncInProgress = false;

	private static Log mLogger = LogFactory.getLog(PostgresConnector.class.getCanonicalName());
	/**
	 * Static, so the postgres or sqlite mode is shared by every instance in the JVM, and one
	 * instance switching to sqlite sends all of them down the sqlite path.
	 */
	private static Enums.EnumDbConnectionType _connectionType;

	static {
		// Loading the driver class registers it with DriverManager; a missing class is only
		// logged, so the failure shows up at the first connection attempt.
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
		}
		_connectionType = Enums.EnumDbConnectionType.postgres;
	}

	private PostgresConnector() throws Exception{										
		connect();
	}
	public PostgresConnector(String dbPropertiesFilePath) throws Exception{
		connectUsingPropertiesFile(dbPropertiesFilePath);
	}

	public PostgresConnector(Properties dbProperties) throws Exception {
		connect(dbProperties);
	}

	public PostgresConnector(String hostName, int port, String dbName, String dbUserName, String dbPassword) throws SQLException, DbConnectorException {
		connect(hostName, port, dbName, dbUserName, dbPassword);
	}
	public PostgresConnector(String dbSocketFilePath, String dbSocketFactory,  String dbSslMode, String dbName, String dbUserName) throws Exception {
		connect(dbSocketFilePath,dbSocketFactory,dbSslMode, dbName, dbUserName);
	}

	private String initDbUrl(String hostName, int port, String dbName){
		return String.format("jdbc:postgresql://%s:%d/%s", hostName, port, dbName);
	}

	/**
	 * The socket path is URL-encoded as UTF-8, so its slashes and colon become percent escapes: a
	 * path /tmp/s becomes file%3A%2F%2F%2Ftmp%2Fs before the database name is appended.
	 */
	private String initDbUrlUsingUds(String socketPath, String dbName) throws UnsupportedEncodingException {
        String encodedUrl = URLEncoder.encode("file://"+socketPath, "UTF-8");
        return String.format("jdbc:postgresql://[%s/%s",  encodedUrl, dbName);
    }

	private boolean isNullOrEmpty(final String string) {
		return (string == null || string.trim().isEmpty());
	}

	/**
	 * Doubles as probe and reconnect: it opens a fresh connection from the stored URL and
	 * properties and, on success, closes the old one and keeps the new one; a close failure is
	 * only logged. On failure the original connection stays in place.
	 */
	private boolean isPostgresReachable(){
		Connection original = moConnection;
		try {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(MessageConstants.gsDbConnectionRetry);
			}	
			Connection con = DriverManager.getConnection(moDbUrl, moDbProperties);		
			if (original != null) {
				try {
					original.close();
				} catch (SQLException closeEx) {
					mLogger.error(MessageConstants.gsDbCloseFail + moDbUrl);
				}
			}
			moConnection = con;
			return true;
		} catch (SQLException e) {
			mLogger.error(MessageConstants.gsDbConnectionFailed);
			moConnection = original;
			return false;
		}
	}

	/**
	 * RandomAccessFile in rw mode creates the SQLite file if absent. tryLock returns null while
	 * another program holds the lock; nothing is then replayed and the mode stays sqlite. The lock
	 * is released and the file closed in nested finally blocks; an IOException becomes
	 * DbConnectorException.
	 */
	private void syncToPostgres() throws DbConnectorException, PostgresDownException {
		try {
			String sqlDbFilePath = moDbProperties.getProperty("backupSqlitePath");
			synchronized (sqlDbFilePath) {
				RandomAccessFile randomAccessFile = new RandomAccessFile(sqlDbFilePath, "rw");
				FileLock lock = null;
				try {
					lock = randomAccessFile.getChannel().tryLock();
					if (lock != null) {
						executePendingQueries();
						_connectionType = Enums.EnumDbConnectionType.postgres;
					} 
				} catch (PostgresDownException e) {
					mLogger.error(String.format(MessageConstants.gsSyncException, sqlDbFilePath));
					throw e;
				} finally {
					try {
						if (lock != null) {
							lock.release();
						}
					} finally {
						randomAccessFile.close();
					}
				}
			}
		} catch (IOException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			throw new DbConnectorException(MessageConstants.gsIoExceptionPostgres);
		}
	}

	/**
	 * Replays one queued row per round: select the lowest _id for this URL, run it, delete it. A
	 * row that fails while PostgreSQL is still reachable is copied to DDL_BACKUP_FAILED and
	 * deleted, so one bad statement cannot block the rest. The loop ends when the select returns
	 * no row. A SQLite error is logged and ends the replay with PostgresDownException.
	 */
	private void executePendingQueries() throws PostgresDownException  {
		_syncInProgress = true;
		while (_syncInProgress) {
			try { 
				if (moSqlConnector == null) {
					moSqlConnector = new SqliteConnector(moDbProperties.getProperty("backupSqlitePath"));
				}
				String pendingQuery = null;
				int id = -1;
				// ORDER BY _id with LIMIT 1 takes only the oldest row, so the inner while runs at
				// most once per round, and an empty result leaves hasMoreQueries false and ends
				// the outer loop.
				ResultSet dataSet = moSqlConnector.query("SELECT * FROM DDL_BACKUP WHERE _dbUrl=? ORDER BY _id LIMIT 1", moDbUrl);
				boolean hasMoreQueries = false;
				while (dataSet.next()) {
					hasMoreQueries = true;
					if (mLogger.isDebugEnabled()) {
						mLogger.debug(String.format(MessageConstants.gsDbSyncInfo, moDbProperties.getProperty("backupSqlitePath"), moDbUrl));
					}
					pendingQuery = dataSet.getString("_ddlQuery");
					id = dataSet.getInt("_id");
					try{
						// super.execute bypasses this class's execute, so a replay failure lands
						// in the catch below instead of being queued again.
						super.execute(pendingQuery);
					}catch (DbConnectorException | SQLException e){
						// The probe tells an outage from a bad statement: if PostgreSQL is
						// unreachable the row is not deleted and stays first in line for the next
						// replay.
						if (!isPostgresReachable()) {
							mLogger.error(MessageConstants.gsDbConFailDuringSync);
							_syncInProgress = false;
							throw new PostgresDownException(MessageConstants.gsDbConFailDuringSync);
						} else {
							mLogger.error(MessageConstants.gsQuerySyncFailed);
							moSqlConnector.execute("INSERT INTO DDL_BACKUP_FAILED " +
									"   (_dbUrl, _ddlQuery, _ddlTime) " +
									"       VALUES (?, ?, DATETIME('now'))", moDbUrl, pendingQuery);
						}
					}						
					// Runs after a success or after the copy into DDL_BACKUP_FAILED, so each
					// handled row leaves the queue.
					moSqlConnector.execute("DELETE FROM DDL_BACKUP WHERE _id = ?", id);
				}
				if (!hasMoreQueries) {
					_syncInProgress = false;
				}
			} catch (SQLException | DbConnectorException e) {
				mLogger.error(MessageConstants.gsQuerySyncFailed, e);
				_syncInProgress = false;
				throw new PostgresDownException(MessageConstants.gsQuerySyncFailed);
			}finally {
				try {
					if (moSqlConnector != null) {
						moSqlConnector.close();
					}
				} catch (SQLException e) {
					mLogger.error(MessageConstants.gsDbCloseFail + moSqlConnector.getMoDbUrl());
				}
			}
		}
	}
	/**
	 * Renders an argument as SQL literal text for inlining into a queued statement; null returns
	 * null and the caller writes NULL. For example true gives 1, the bytes 0x0a 0xff give
	 * decode('0aff', 'hex'), and O'Brien gives 'O''Brien'. A java.util.Date becomes a quoted
	 * yyyy-mm-dd date without its time of day.
	 */
	private String getStringRep(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			java.sql.Date valueDate = new java.sql.Date(((Date) value).getTime());
			return String.format("'%s'", valueDate.toString());
		} else if (value instanceof Short) {
			return Integer.valueOf(((Short)value).intValue()).toString();
		} else if (value instanceof Boolean) {
			return (((Boolean)value) ? 1 : 0) + "";
		} else if (value instanceof BigDecimal) {
			return value == null ? null : value.toString();
		} else if (value instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) value) {
				hex.append(String.format("%02x", b));
			}
			return String.format("decode('%s', 'hex')", hex);
		} else if (value instanceof java.sql.Date || value instanceof Long || value instanceof Integer  ||
				value instanceof Float || value instanceof Double) {
			return value.toString();
		}
		// Quote as a SQL string literal, doubling embedded single quotes
		return String.format("'%s'", value.toString().replace("'", "''"));		
	}

	/**
	 * Queues one update as literal text. When no SQLite object exists yet, it creates one,
	 * switches the mode to sqlite and creates DDL_BACKUP and DDL_BACKUP_FAILED if missing. The
	 * returned count comes from the queue insert, not from running the original statement.
	 */
	private int backupQueries(String psql, Object... posArgs) throws SQLException, DbConnectorException {
		try {
			if (moSqlConnector == null) {
				moSqlConnector = new SqliteConnector(moDbProperties.getProperty("backupSqlitePath"));
				_connectionType = Enums.EnumDbConnectionType.sqlite;
				moSqlConnector.execute("CREATE TABLE IF NOT EXISTS DDL_BACKUP(" +
						"_id        INTEGER PRIMARY KEY, " +
						"_dbUrl TEXT, " +
						"_ddlQuery  TEXT, " +
						"_ddlTime   DATETIME" +
						")");
				moSqlConnector.execute("CREATE TABLE IF NOT EXISTS DDL_BACKUP_FAILED(" +
						"_id        INTEGER PRIMARY KEY, " +
						"_dbUrl TEXT, " +
						"_ddlQuery  TEXT, " +
						"_ddlTime   DATETIME" +
						")");
			}
			if (posArgs != null) {
				// Counts placeholders by length difference: UPDATE t SET a=? WHERE b=? loses 2
				// characters, so exactly 2 arguments are required.
				int numOfPlaceHolders = psql.length() - psql.replace("?", "").length();
				if (numOfPlaceHolders != posArgs.length) {
					mLogger.error(MessageConstants.gsMalformedSql);
					throw new DbConnectorException(MessageConstants.gsMalformedSql);
				}
				for (int i = 0; i < numOfPlaceHolders; i++) {
					String valueRep = getStringRep(posArgs[i]);
					// Each pass replaces the leftmost remaining ?, and quoteReplacement keeps any
					// $ or backslash in the value literal.
					psql = psql.replaceFirst("\\?", Matcher.quoteReplacement(valueRep == null ? "NULL" : valueRep));
				}
			}
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(MessageConstants.gsQueryBackup);	
			}
			return moSqlConnector.execute("INSERT INTO DDL_BACKUP " +
					"   (_dbUrl, _ddlQuery, _ddlTime) " +
					"       VALUES (?, ?, DATETIME('now'))", moDbUrl, psql.toString());
		} catch (SQLException | DbConnectorException e) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug(MessageConstants.gsInternalDataBaseError + String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			}
			throw e;
		} finally {
			if (moSqlConnector != null) {
				moSqlConnector.close();
			}
		}
	}
	/**
	 * Only the four strings are checked for null; the URL and default properties built here are
	 * kept for later probes.
	 */
	public void connect(String hostName, int port, String dbName, String dbUserName, String dbPassword) throws SQLException, DbConnectorException {
		if (hostName == null || dbName == null || dbUserName == null || dbPassword == null){
			mLogger.error(MessageConstants.gsDbArgumentsMissing);
			throw new DbConnectorException(MessageConstants.gsDbArgumentsMissing);
		}
		moDbUrl = initDbUrl(hostName, port, dbName);
		moDbProperties = getDefaultProperties();		
		moDbProperties.put("user", dbUserName);
		moDbProperties.put("password", dbPassword);	
		super.connect(moDbUrl, moDbProperties);	
		_connectionType = Enums.EnumDbConnectionType.postgres;
	}
	public void connect(String dbSocketFilePath, String dbSocketFactory,  String dbSslMode, String dbName, String dbUserName) throws Exception {
		if (dbSocketFilePath == null  || dbName == null || dbSslMode == null  ||  dbUserName == null || dbSocketFactory == null){
			mLogger.error(MessageConstants.gsDbArgumentsMissing);
			throw new DbConnectorException(MessageConstants.gsDbArgumentsMissing);
		}
		moDbUrl = initDbUrlUsingUds(dbSocketFilePath, dbName);
		moDbProperties = getDefaultProperties();
		moDbProperties.put("user", dbUserName);
		moDbProperties.put("socketFactory", dbSocketFactory);		
		moDbProperties.put("sslMode", dbSslMode);
		super.connect(moDbUrl, moDbProperties);	
		_connectionType = Enums.EnumDbConnectionType.postgres;
	} 
	
	/**
	 * The first branch runs when any of username, password or url is non-blank, and it adds
	 * backupSqlitePath, defaulting to Constants.gsDefaultSqliteDbPath. Otherwise the socket branch
	 * runs when any of socketFactory, socketFile, driver, dbName, sslMode or dbType is non-blank,
	 * with a fixed user name; dbType only takes part in that choice. If all of them are blank, the
	 * properties are rejected.
	 */
	public void connect(Properties dbProperties) throws Exception{
		if(!(isNullOrEmpty(dbProperties.getProperty("username")) &&  isNullOrEmpty(dbProperties.getProperty("password")) &&  isNullOrEmpty(dbProperties.getProperty("url")))){
			moDbUrl = dbProperties.getProperty("url");
			moDbProperties = getDefaultProperties();
			moDbProperties.put("user", dbProperties.getProperty("username"));
			moDbProperties.put("password", dbProperties.getProperty("password"));

			moDbProperties.put("backupSqlitePath" , dbProperties.getProperty("backupSqlitePath", Constants.gsDefaultSqliteDbPath));
			super.connect(moDbUrl, moDbProperties);

		}
		else if(!(isNullOrEmpty(dbProperties.getProperty("socketFactory")) &&  isNullOrEmpty(dbProperties.getProperty("socketFile")) &&
				 isNullOrEmpty(dbProperties.getProperty("driver")) && isNullOrEmpty(dbProperties.getProperty("dbName")) &&
				 isNullOrEmpty(dbProperties.getProperty("sslMode"))  &&  isNullOrEmpty(dbProperties.getProperty("dbType")))){

			moDbUrl = initDbUrlUsingUds(dbProperties.getProperty("socketFile"),dbProperties.getProperty("dbName"));
			moDbProperties = getDefaultProperties();
			moDbProperties.put("user", "observability");
			moDbProperties.put("socketFactory", dbProperties.getProperty("socketFactory"));
			moDbProperties.put("sslMode", dbProperties.getProperty("sslMode"));
			moDbProperties.put("driverClassName", dbProperties.getProperty("driver"));
			super.connect(moDbUrl, moDbProperties);
			_connectionType = Enums.EnumDbConnectionType.postgres;
		}
		else {
			throw new DbConnectorException(MessageConstants.gsInvalidPropertyFile);
		}
	}

	/**
	 * A blank path, a path that is not a file, and any IOException from reading are rethrown as
	 * DbConnectorException carrying the message; other exceptions pass through unchanged.
	 */
	public void connectUsingPropertiesFile(String  propertyFilePath) throws Exception{
		try{
			File propertyFile = new File(propertyFilePath);
			if(isNullOrEmpty(propertyFilePath)||(!propertyFile.isFile())){
				throw new DbConnectorException("Invalid Property File Path");
			}
			Settings props = new Settings();
			props.readFrom(propertyFile);
			connect(props.asProperties());
		}catch (DbConnectorException | IOException e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			throw new DbConnectorException(e.getLocalizedMessage());
		} catch (Exception e) {
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
			throw e;
		}
	}

	public void connect() throws Exception{
		connectUsingPropertiesFile(Constants.gsDefaultVcdbPropsPath);
	}

	@Override
	public void close() throws SQLException {
		super.close();
	}

	/**
	 * Reads are never queued, so a failure here reaches the caller even while updates go to
	 * SQLite.
	 */
	@Override
	public ResultSet query(String psql, Object... args) throws SQLException, DbConnectorException {
		return super.query(psql, args);
	}

	/**
	 * In postgres mode, a failed update is rethrown only if a fresh connection succeeds and no
	 * replay is running; otherwise it is queued and the mode becomes sqlite. In sqlite mode, each
	 * update first probes PostgreSQL. If the probe succeeds, the queue is replayed; the update then
	 * re-enters this method if the replay restored postgres mode, and is queued otherwise.
	 */
	@Override
	public int execute(String psql, Object... posArgs) throws SQLException, DbConnectorException {
		if (_connectionType == Enums.EnumDbConnectionType.postgres) {  	
			try{
				return super.execute(psql, posArgs);
			} catch(SQLException | DbConnectorException e) {	
				mLogger.error(MessageConstants.gsUnableToExecute+ String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));			
				// If a fresh connection succeeds, the statement itself failed, so the error goes
				// to the caller; that probe has also replaced the connection. Otherwise the
				// failure is treated as an outage.
				if(isPostgresReachable() && !_syncInProgress) {
					mLogger.error(String.format(MessageConstants.gsExceptionDetails, e.getLocalizedMessage()));
					throw e;
				}
				_connectionType = Enums.EnumDbConnectionType.sqlite;
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(MessageConstants.gsQueryBackup);
				}
				return backupQueries(psql, posArgs);
			}
		} else {
			if (isPostgresReachable()) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(MessageConstants.gsPostgresUpExecuteQueue);
				}
				try{
					syncToPostgres();						
					// The mode is still sqlite only when the lock was held elsewhere, so the
					// update is queued behind the rows still waiting.
					if (_connectionType != Enums.EnumDbConnectionType.postgres) {
						return backupQueries(psql, posArgs);
					}
					// The mode is now postgres, so this call runs the update directly. A
					// DbConnectorException from syncToPostgres is not caught here and reaches the
					// caller.
					return execute(psql, posArgs);
				}catch(PostgresDownException e){
					mLogger.debug(MessageConstants.gsPostgresDownQueueProgress);
					return backupQueries(psql, posArgs);
				}	
			} else { 
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(MessageConstants.gsPostgresDownQueueProgress);
				}
				return backupQueries(psql, posArgs);
			}
		}							
	}
}
