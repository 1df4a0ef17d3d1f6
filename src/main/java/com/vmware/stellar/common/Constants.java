/*
 * Gathers the shared literals: size limits and thresholds, key names, SQL text for the DDL backup
 * tables and the executor metrics tables, JDBC URL and shell command templates, and WebSocket
 * handshake text. Templates are filled with String.format. The SQL strings are for prepared
 * statements, whose ? markers are bound in the order they appear. Two paths, the vcdb properties
 * path and the SQLite database path, are not final and can be reassigned at runtime; Cache reads
 * the SQLite path on every lookup.
 */
package com.vmware.stellar.common;

public class Constants {
    /**
     * Fields typed short must fit -32768..32767; each value below does, and they widen to int in
     * arithmetic.
     */
    public static final short gshZero = 0;
    public static final short gshOne = 1;
    public static final short gshTwo = 2;
    public static final short gshKiloByte = 1024;
    public static final short gshEightKiloByte = 8192;
    public static final short gsh16KiloByte = 16384;
    public static final short gsh16Bytes = 16;
    public static final short gshCpuPercentageThreshold = 3;
    public static final short gshCpuViolationCountThreshold = 3;
    public static final short gshMemoryViolationCountThreshold = 3;
    public static final short gshMinimumPluginSleepTime = 300;
    public static final short gshMaximumPluginSleepTimeThreshold = 700;
    public static final short gshDrainBatchCount = 5000;
    public static final short gshSocketTimeoutInMillis = 10000;
    public static final short gsSubProcTimeoutValue = 10;
    public static final short gshOneSecInMillis = 1000;

    /**
     * Equal to Integer.MAX_VALUE, 2^31 - 1.
     */
    public static final int gshMaxInteger = 2147483647;
    /**
     * Four bytes, the width of one Java int.
     */
    public static final int giSizeOfPayloadBytes = 4;
    /**
     * 32768 is one past the largest short, so this size has to be an int.
     */
    public static final int gi32KiloByte = 32768;
    /**
     * Evaluated at compile time: 512 * 1024 = 524288 bytes.
     */
    public static final int gi512KiloByte = 512 * 1024;
    /**
     * Heap growth of one run, in bytes, that counts as a memory violation: 1024 * 1024 = 1048576,
     * kept as int because it exceeds the short range.
     */
    public static final int giMemoryGrowthThreshold = 1024 * gshKiloByte;
    public static final int giSocketWriteRetryLimit = 10;

    /**
     * Multiplying milliseconds by this gives seconds, e.g. 1500 * 0.001f = 1.5f; being a float,
     * the result is approximate.
     */
    public static final float gfMillSecToSec = 0.001f;
    public static final float gfExceptionRateThreshold = 0.3f;
    public static final float gfRecalibrateIntervalConstant = 1.5f;
    public static final short gshMinimumIterationsForExceptionRate = 10;
    public static final int giExecutorMetricsSyncMillis = 60000;

    /**
     * Charset name that Message uses both to encode text before gzip and to decode it after.
     */
    public static final String gsUtf8 = "UTF-8";
    public static final String gsPluginJsonPathKey = "plugin.json.path";
    /**
     * Joins two strings with a dot, e.g. String.format(sourceDotTopic, "a", "b") gives "a.b".
     */
    public static final String sourceDotTopic = "%s.%s";

    // Common used keywords
    public static final String source = "source";
    public static final String topic = "topic";
    public static final String pathToKey = "pathToKey";
    public static final String valueType = "valueType";
    public static final String unit = "unit";
    public static final String operand = "operand";
    public static final String value = "value";

    // Stellar plugin-script methods
    public static final String register = "register";
    public static final String unregister = "unregister";
    public static final String cleanup = "cleanup";
    public static final String onStart = "onStart";
    public static final String onStop = "onStop";
    public static final String execute = "execute";
    public static final String deflate = "deflate";
    public static final String valueAt = "valueAt";

    // ObservabilityDB constants
    public static final String gsDbMaxReconnectsValue = "3";
    public static final String gsDbPropUrl = "url";
    public static final String gsDbAutoReconnectValue = "true";
    public static final String gsDbTcpKeepAliveValue = "true";
    public static final String gsDbAllowMulQueriesValue = "true";
    public static final String gsDatabaseUser = "user";
    public static final String gsDbPropUserName = "username";
    public static final String gsDatabasePassword = "password";
    public static final String gsDbSocketFactory = "socketFactory";
    public static final String gsDbSocketFilePath = "socketFile";
    public static final String gsDbSslMode = "sslMode";
    public static final String gsDbDriver = "driver";
    public static final String gsDbName = "dbName";
    public static final String gsDbType = "dbType";
    public static final String gsDatabaseAutoReconnect = "autoReconnect";
    public static final String gsDatabaseMaxReconnects = "maxReconnects";
    public static final String gsDatabaseTcpKeepAlive = "tcpKeepAlive";

    // Common constants
    public static final String gsSpaceSeparator = " ";
    public static final String gsLineSeparator = "\n";
    /**
     * CRLF, the terminator of each header line in the WebSocket texts below; gsLineSeparator is a
     * bare LF.
     */
    public static final String gsEndString = "\r\n";
    /**
     * Wraps a value in single quotes, e.g. abc becomes 'abc'.
     */
    public static final String gsQuotedStringTemplate = "'%s'";
    /**
     * JDBC parameter marker, the same ? used throughout the SQL below.
     */
    public static final String gsDbPlaceHolder = "?";
    public static final String gsEmptyString = "";
    public static final String gsDatabaseBackupPath = "backupSqlitePath";
    public static final String gsDbAllowMulQueries = "allowMultiQueries";
    public static final String gsSqliteJdbcDriver = "org.sqlite.JDBC";
    /**
     * Filled with a database file path, such as the default SQLite path at the end of this class.
     */
    public static final String gsSqliteDbUrlTemplate = "jdbc:sqlite://%s";
    public static final String gsPostgresDbUrlTemplate = "jdbc:postgresql://%s:%d/%s";
    public static final String gsPostgresUdsDbUrlTemplate = "jdbc:postgresql://[%s/%s";
    public static final String gsPostgresJdbcDriver = "org.postgresql.Driver";

    // DDL backup Sqlite table constants
    public static final String gsSqlCreateDdlBackup =
            "CREATE TABLE IF NOT EXISTS DDL_BACKUP("
                    + "_id        INTEGER PRIMARY KEY, "
                    + "_dbUrl TEXT, "
                    + "_ddlQuery  TEXT, "
                    + "_ddlTime   DATETIME)";

    public static final String gsSqlCreateFailedDdlBackup =
            "CREATE TABLE IF NOT EXISTS DDL_BACKUP_FAILED("
                    + "_id        INTEGER PRIMARY KEY, "
                    + "_dbUrl TEXT, "
                    + "_ddlQuery  TEXT, "
                    + "_ddlTime   DATETIME)";

    /**
     * Binds _dbUrl, then _ddlQuery; _ddlTime comes from SQLite's DATETIME('now'), which is UTC,
     * and SQLite assigns _id because it is the INTEGER PRIMARY KEY.
     */
    public static final String gsSqlInsertIntoBackup =
            "INSERT INTO DDL_BACKUP    (_dbUrl, _ddlQuery, _ddlTime)        "
                    + "VALUES (?, ?, DATETIME('now'))";

    public static final String gsSqlInsertIntoFailedBackup =
            "INSERT INTO DDL_BACKUP_FAILED    (_dbUrl, _ddlQuery, _ddlTime)        "
                    + "VALUES (?, ?, DATETIME('now'))";

    /**
     * Returns at most one row: the one with the lowest _id for the bound URL. An empty result
     * means no row exists for that URL.
     */
    public static final String gsSqlCheckBackupTable =
            "SELECT * FROM DDL_BACKUP WHERE _dbUrl=? ORDER BY _id LIMIT 1";

    /**
     * Removes exactly one row, given its _id, such as the one returned by the check query above.
     */
    public static final String gsSqlDeleteFromBackup =
            "DELETE FROM DDL_BACKUP WHERE _id = ?";

    public static final String gsInvalidPropertyFilePath = "Invalid Property File Path";
    /**
     * Not final, so it can be reassigned at runtime.
     */
    public static String gsDefaultVcdbPropsPath = "/etc/vmware-vpx/vcdb.java.properties";

    // Common messaging constants
    public static final String STELLAR_PUBLISHER_HOST = "trasport.default.serverhost";
    public static final String STELLAR_PUBLISHER_PORT = "transport.default.server.port";
    public static final String SUBSCRIBE = "subscribe";
    public static final String UNSUBSCRIBE = "unsubscribe";
    public static final String TOPICS = "topics";
    public static final String MESSAGE = "message";
    public static final String gsStellarProperties = "/stellar.properties";
    public static final String gsDbSetupScript = "/etc/vmware-observability/scripts/setupdb.sh";

    // Executor metrics DB constants
    public static final String gsSqlInitializeDaemonExecutorMetrics =
            "INSERT INTO DaemonExecutorMetrics "
                    + "(PluginName, PluginType, IterationCount, MovAvgCpuUsage, MovAvgMemSize, CPUViolationCount, "
                    + "MemoryViolationCount, ExceptionCount, MovAvgExecTime, "
                    + "MovAvgMsgProcTime, MovAvgMsgLoad, SleepTime, MaxQueueSize, AvgQueueSize) "
                    + "SELECT ?,?,0,0,0,0,0,0,0,0,0,0,0,0 "
                    + "WHERE NOT EXISTS (SELECT * FROM DaemonExecutorMetrics WHERE PluginName = ?)";

    /**
     * Same insert-if-absent shape, with the same three markers: 16 columns filled by two markers
     * plus 14 zeros.
     */
    public static final String gsSqlInitializePeriodicExecutorMetrics =
            "INSERT INTO PeriodicExecutorMetrics "
                    + "(PluginName, PluginType, IterationCount, MovAvgCpuUsage, MovAvgMemSize, CPUViolationCount,"
                    + "MemoryViolationCount, ExceptionCount, MovAvgExecTime,"
                    + "MovAvgIntervalTime, HighIntervalSwitch, LowIntervalSwitch, HighSwitchExecTime,"
                    + " LowSwitchExecTime, TotalHighSwitchExecTime, TotalLowSwitchExecTime) "
                    + "SELECT ?,?,0,0,0,0,0,0,0,0,0,0,0,0,0,0 "
                    + "WHERE NOT EXISTS (SELECT * FROM PeriodicExecutorMetrics WHERE PluginName = ?)";

    /**
     * Same insert-if-absent shape: 9 columns filled by two markers plus 7 zeros.
     */
    public static final String gsSqlInitializeGenericExecutorMetrics =
            "INSERT INTO GenericExecutorMetrics "
                    + "(PluginName, PluginType, IterationCount, MovAvgCpuUsage, MovAvgMemSize, CPUViolationCount,"
                    + "MemoryViolationCount, ExceptionCount, MovAvgExecTime) "
                    + "SELECT ?,?,0,0,0,0,0,0,0 "
                    + "WHERE NOT EXISTS (SELECT * FROM GenericExecutorMetrics WHERE PluginName = ?)";

    /**
     * Eight markers: the seven counters in SET order, then PluginName. The daemon, periodic and
     * generic update strings differ only in the table name.
     */
    public static final String gsSqlUpdateDaemonExecutorMetrics =
            "UPDATE DaemonExecutorMetrics "
                    + "SET IterationCount=?,"
                    + "MovAvgCpuUsage=?," 
                    + "MovAvgMemSize=?," 
                    + "CPUViolationCount=?,"
                    + "MemoryViolationCount=?,"
                    + "ExceptionCount=?,"
                    + "MovAvgExecTime=? "
                    + "WHERE PluginName=?";

    public static final String gsSqlUpdatePeriodicExecutorMetrics =
            "UPDATE PeriodicExecutorMetrics "
                    + "SET IterationCount=?,"
                    + "MovAvgCpuUsage=?,"
                    + "MovAvgMemSize=?,"
                    + "CPUViolationCount=?,"
                    + "MemoryViolationCount=?,"
                    + "ExceptionCount=?,"
                    + "MovAvgExecTime=? "
                    + "WHERE PluginName=?";

    public static final String gsSqlUpdateGenericExecutorMetrics =
            "UPDATE GenericExecutorMetrics "
                    + "SET IterationCount=?,"
                    + "MovAvgCpuUsage=?,"
                    + "MovAvgMemSize=?,"
                    + "CPUViolationCount=?,"
                    + "MemoryViolationCount=?,"
                    + "ExceptionCount=?,"
                    + "MovAvgExecTime=? "
                    + "WHERE PluginName=?";

    /**
     * Six markers: MovAvgMsgProcTime, MovAvgMsgLoad, SleepTime, MaxQueueSize, AvgQueueSize, then
     * PluginName. The daemon update above leaves these columns untouched.
     */
    public static final String gsSqlUpdateDaemonMsgMetrics =
            "UPDATE DaemonExecutorMetrics "
                    + "SET MovAvgMsgProcTime = ?,"
                    + "MovAvgMsgLoad =?, "
                    + "SleepTime=?,"
                    + "MaxQueueSize=?,"
                    + "AvgQueueSize = ? "
                    + "WHERE PluginName = ?";

    /**
     * Two markers: the interval time, then PluginName.
     */
    public static final String gsSqlUpdatePeriodicIntervalMetrics =
            "UPDATE PeriodicExecutorMetrics "
                    + "SET MovAvgIntervalTime = ? "
                    + "WHERE PluginName = ?";

    /**
     * Zeroes only the moving averages. IterationCount, the violation and exception counters,
     * SleepTime and the queue sizes keep their values.
     */
    public static final String gsSqlResetDaemonExecutorMetrics =
            "UPDATE DaemonExecutorMetrics "
                    + "SET MovAvgCpuUsage=0, "
                    + "MovAvgMemSize=0, "
                    + "MovAvgExecTime=0, "
                    + "MovAvgMsgProcTime=0, "
                    + "MovAvgMsgLoad=0 "
                    + "WHERE PluginName=?";

    /**
     * Likewise for periodic rows: the interval switch counts and switch times are left as they
     * are.
     */
    public static final String gsSqlResetPeriodicExecutorMetrics =
            "UPDATE PeriodicExecutorMetrics "
                    + "SET MovAvgCpuUsage=0, "
                    + "MovAvgMemSize=0, "
                    + "MovAvgExecTime=0, "
                    + "MovAvgIntervalTime=0 "
                    + "WHERE PluginName=?";

    public static final String gsSqlResetGenericExecutorMetrics =
            "UPDATE GenericExecutorMetrics "
                    + "SET MovAvgCpuUsage=0, "
                    + "MovAvgMemSize=0, "
                    + "MovAvgExecTime=0 "
                    + "WHERE PluginName=?";

    /**
     * Result column 1 is MaxQueueSize and column 2 is AvgQueueSize.
     */
    public static final String gsSqlRetrieveDaemonQueueMetrics =
            "SELECT MaxQueueSize, AvgQueueSize FROM DaemonExecutorMetrics "
                    + "WHERE PluginName = ?";

    public static final String gsSqlRetrievePeriodicSwitchMetrics =
            "SELECT HighIntervalSwitch, LowIntervalSwitch, HighSwitchExecTime, "
                    + "LowSwitchExecTime, TotalHighSwitchExecTime, TotalLowSwitchExecTime "
                    + "from PeriodicExecutorMetrics WHERE PluginName = ?";

    /**
     * Reads back the same seven columns that the generic update writes, in the same order.
     */
    public static final String gsSqlRetrieveGenericExecutorMetrics =
            "SELECT IterationCount, MovAvgCpuUsage,MovAvgMemSize, CPUViolationCount, "
                    + "MemoryViolationCount,ExceptionCount, MovAvgExecTime FROM GenericExecutorMetrics "
                    + "WHERE PluginName = ?";

    /**
     * Four markers: switch count, switch execution time, running total, then PluginName. The
     * low-switch statement below has the same shape.
     */
    public static final String gsSqlUpdatePeriodicHighSwitchMetrics =
            "UPDATE PeriodicExecutorMetrics "
                    + "SET HighIntervalSwitch =?, "
                    + "HighSwitchExecTime=?, "
                    + "TotalHighSwitchExecTime=? "
                    + "WHERE PluginName=?";

    public static final String gsSqlUpdatePeriodicLowSwitchMetrics =
            "UPDATE PeriodicExecutorMetrics "
                    + "SET LowIntervalSwitch =?, "
                    + "LowSwitchExecTime =?, "
                    + "TotalLowSwitchExecTime=? "
                    + "WHERE PluginName=?";

    // Plugin subtopics
    public  static final String gsError = "Error";
    public  static final String gsOutput = "Output";
    public  static final String gsTimeout = "Timeout";
    public static final String gsPayload = "payload";
    public static final String gsAbstract = "abstract";
    public static final String gsSetScript = "setScript";
    public static final String gsSetSource = "setSource";
    /**
     * Formatted with a file path, e.g. /tmp/a gives cat /tmp/a.
     */
    public static final String gsCatCommand = "cat %s";
    public static final String gsPublishData = "publishData";

    // Script command template
    public static final String gsShellCmd = "/bin/bash";
    public static final String gsShellCmdOption = "-c";
    public static final String gsCommand = "%s";
    /**
     * Argument vector for bash -c. The third slot, %s, is formatted with the whole command line,
     * which bash receives as one argument and parses itself.
     */
    public static final String[] gsCommandTemplate = {gsShellCmd, gsShellCmdOption, gsCommand};
    /**
     * Formatted with a script path and a function name, e.g. ("p.sh", "register") gives source
     * p.sh; declare -F register. Bash's declare -F exits 0 only when that function is defined, so
     * the exit status shows whether the sourced script provides it.
     */
    public static final String gsValidateScriptPluginCmd = "source %s; declare -F %s";
    /**
     * Held as fully qualified name strings, not class literals, so these classes are resolved only
     * at runtime. Enums.EnumScriptPluginClass wraps them.
     */
    public final static String ondemandScriptClass = "com.vmware.stellar.subprocess.OnDemandScriptPlugin";
    public final static String onetimeScriptClass = "com.vmware.stellar.subprocess.OneTimeScriptPlugin";
    public final static String periodicScriptClass = "com.vmware.stellar.subprocess.PeriodicScriptPlugin";
    public final static String thresholdScriptClass = "com.vmware.stellar.subprocess.ThresholdScriptPlugin";

    // Messaging Transport defaults
    public static final String DEFAULT_PUBLISHER_HOST = "127.0.0.1";
    public static final int DEFAULT_PUBLISHER_PORT = 3023;
    public static final int DEFAULT_SOCKET_SEND_BUFFER_SIZE = 165536;
    public static final int DEFAULT_SOCKET_RECV_BUFFER_SIZE = 165536;

    // Authentication plugin
    public static final String gsAuthenticationPlugin = "com.vmware.stellar.plugin.Authenticate";
    public static final String gsAuthenticateMethod = "authenticate";
    public static final String gsAuthenticationFailed = "Authentication failed for the given credentials";
    public static final String gsClientSubscriptionNotFound = "User not subscribed to any available topics.  Terminating connection.";
    public static final String gsMethodNotImplemented = "This method has no implementation, should be overridden in derived class";

    // Web Socket support
    public static final String gsWsReplyHeader =
                                    "HTTP/1.1 101 Switching Protocols\r\n"
                                    + "Connection: Upgrade\r\n"
                                    + "Upgrade: websocket\r\n"
                                    + "Sec-WebSocket-Accept: %s\r\n\r\n";

    /**
     * Group 1 captures the header value. In Java, "." matches neither \r nor \n by default, so the
     * capture stops at the end of that header line.
     */
    public static final String gsWebSocketKey = "Sec-WebSocket-Key: (.*)";
    public static final String gsWebSocketAccept = "Sec-WebSocket-Accept: (.*)";
    public static final String gsMessageFormat = "x-compress-msg: (.*)";
    /**
     * Fixed GUID from the WebSocket handshake standard, which combines it with the client's key to
     * derive the accept value.
     */
    public static final String gsWsMagicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Format arguments are the request path, the key, then the Host value, in that order; the
     * protocol version is fixed at 13.
     */
    public static final String gsWsRequestHeader =
                                    "GET %s HTTP/1.1\r\n"
                                    + "Upgrade: websocket\r\n"
                                    + "Connection: Upgrade\r\n"
                                    + "Sec-WebSocket-Key: %s\r\n"
                                    + "Sec-WebSocket-Version: 13\r\n"
                                    + "Host: %s\r\n\r\n";

    public static final String gsWsHandshakeFailed = "WebSocket handshake failed, security key mismatch";
    public static final String gsWsAttackAttemptDetected = "Attack attempt on WebSocket detected, closing connection";
    public static final String gsWsLVMethodNotImplemented =
            "This method is not implemented; however LV is built-in at protocol level with WebSockets.  Use send variant calls instead.";

    // Plugin offloading messages
    public static final String gsOffloadMsgDescription = "Plugin %s offloaded for either resource overconsumption or iteration count achievement";
    public static final String gsScheduler = "scheduler";
    public static final String gsSchedulerTopic = "offloadInfo";

    /**
     * Ends with a slash, so a file name can be appended directly.
     */
    public static final String gsPathToConfigFolder = "/etc/vmware-observability/config/";
    public static final String gsDot = ".";
    /**
     * Escaped for regex APIs such as String.split: splitting "a.b" on an unescaped "." gives an
     * empty array, because the dot matches every character.
     */
    public static final String gsDotRegex = "\\.";
    public static final String gsLockExtension = ".lck";

    /**
     * Not final; Cache passes this path to Sqlite on every setting lookup.
     */
    public static String gsDefaultSqliteDbPath = "/storage/db/vmware-observability/stellar.db";
}
