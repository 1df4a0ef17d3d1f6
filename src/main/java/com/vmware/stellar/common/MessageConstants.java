/*
 * Holds the program's log and exception text as public static final String constants, grouped by
 * area: plugin manager, database, script plugins, executor, script service, properties plugin and
 * metrics. Many of them are java.util.Formatter patterns for String.format, so each %s, %d or %b
 * slot needs one argument, supplied in the order the slots appear. Extra arguments are ignored by
 * String.format, while missing ones make it throw. The properties plugin and the script message
 * extraction format several of these with file names, property keys, topics and payloads, and log
 * them through commons-logging.
 */
package com.vmware.stellar.common;

/**
 * This class has all the message constants which is used in the code
 * Following care should be raken
 *
 * - Use this class optimally for a class's message
 */
public class MessageConstants {

    //PluginManager Info messages
    public static final String gsLoadingFile = "Loading plugin configurations from %s";
    /**
     * Takes one integer, the number of loaded plugins; passing a non-integer for %d makes
     * String.format throw IllegalFormatConversionException.
     */
    public static final String gsInitPluginManager = "Successfully initialized Plugin Manager with %d plugins.";
    /**
     * This message and the next two have no placeholders, so any detail such as a path has to be
     * appended to them rather than formatted in.
     */
    public static final String gsNoPluginLoaded = "No Plugins loaded. Hence plugin manager failed to intialize.";
    public static final String gsFailedToLoadStellarProperties = "Stream is empty, failed to load stellar.properties from class path.";
    public static final String gsNoPluginPathProvided = "plugin.json.path is not set or invalid in stellar.properties";
    public static final String gsLoadingPluginData = "Loading Plugin data from %s";
    public static final String gsLoadingPluginInstance = "Loading Plugin data for plugin %s";
    /**
     * Takes two arguments in order: the plugin name, then the method name used to obtain the
     * instance.
     */
    public static final String gsSingletonClass = "Instantiating Singleton class for plugin %s using the method %s.";
    public static final String gsReloading = "Reloading plugin data";
    /**
     * This message and the next two each take the plugin name as their only argument.
     */
    public static final String gsRemovingPlugin = "Removing plugin %s";
    public static final String gsRebuildingPlugin = "Rebuilding plugin %s";
    public static final String gsFailedRemovingPlugin = "Failed to remove plugin %s from the list";

    /**
     * In this group, messages with more than one slot put the plugin name last, apart from the two
     * plugin class type checks further down.
     */
    public static final String gsFailedLoadPlugin = "Failed to load plugin %s : invalid data found.";
    public static final String gsLoadPluginSuccess = "Plugin %s is loaded successfully.";
    public static final String gsValidatePlugin = "Validating plugin data of %s";
    public static final String gsInvalidKey = "Invalid key found for plugin %s";
    /**
     * Takes the name of the missing field first, then the plugin.
     */
    public static final String gsValueNotSet = "%s value is not set for plugin %s";
    public static final String gsInvalidType = "Invalid type found %s";
    public static final String gsNegativeValueSet = "Negative value set in plugin %s.";
    public static final String gsIntervalTypeFieldsNotSet = "Required fields interval or execution not set for interval type plugin %s";
    public static final String gsEmptyThresholdData = "Empty threshold data set for threshold plugin %s";
    /**
     * Same order as the missing value message: field name first, then plugin name.
     */
    public static final String gsThresholdTypeFieldsNotSet = "%s not set for threshold type plugin %s";
    public static final String gsClassOrScriptNotSetCorrect = "Either class or script information to be provided for plugin %s";
    /**
     * Three arguments in order: the offending value, the plugin type it is only valid for, and the
     * plugin name.
     */
    public static final String gsValueSetForInvalidType = "The value %s set for non %s type plugin %s.";
    public static final String gsLoadingPlugin = "Loading %s type plugin %s.";
    public static final String gsFailedToLoadInstance = "Failed to instantiate plugin %s";
    public static final String gsFailedToInstantiate = "Failed to instantiate plugin class %s of plugin %s";
    public static final String gsFailedToLoadClass = "Failed to load class %s of plugin %s";
    public static final String gsFailedToAccessClass = "Failed to access plugin class %s of plugin %s";
    public static final String gsRegisterPlugin = "Registering Plugin : %s";
    public static final String gsUnRegisterPlugin = "UnRegistering Plugin : %s";
    public static final String gsStopPlugin = "Stopping Plugin : %s";
    public static final String gsDeflatePlugin = "Deflating Plugin : %s";
    /**
     * Both slots are types: the plugin class's type, then the expected type. No plugin name is
     * taken, and the next message uses the same order.
     */
    public static final String gsValidatePluginClass = "Validating Plugin class type %s against %s type";
    public static final String gsMatchedPluginClass = "Plugin class type %s matched with %s type";
    public static final String gsInstantiatingPlugin = "Instantiating plugin class %s";
    public static final String gsFailedToRegisterPlugin = "Failed to register plugin %s.";
    public static final String gsFailedToUnRegisterPlugin = "Failed to unregister plugin %s.";
    /**
     * This message and the next name the reflection exception in their text and take the class
     * name first, then the plugin name.
     */
    public static final String gsNoSuchMethodException =
            "Encountered NoSuchMethodException in class %s for plugin %s";
    public static final String gsInvocationTargetException =
            "Encountered InvocationTargetException in class %s for plugin %s";
    /**
     * Three arguments: the super class found, the required plugin type, then the plugin name.
     */
    public static final String gsInvalidPluginSuperClassType =
            "Super Class %s is not of required plugin type %s for plugin %s";
    public static final String gsEmpltyListFoundException = "Found empty list in plugin %s";

    //PluginManager debug messages
    public static final String gsInvokingInit = "Invoking init";
    /**
     * Debug messages with no placeholders; the properties plugin logs the register and cleanup
     * ones only when debug logging is enabled.
     */
    public static final String gsInvokingExecute = "Invoking Execute";
    public static final String gsInvokingStop = "Invoking stop";
    public static final String gsInvokingStart = "Invoking start";
    public static final String gsInvokingRegister = "Invoking register";
    public static final String gsInvokingUnRegister = "Invoking unregister";
    public static final String gsInvokingCleanup = "Invoking Cleanup";
    public static final String gsInvokingDeflate = "Invoking Deflate";
    public static final String gsMethodNameEmptyErr = "Method name can't be empty";


    //Database Info Messages
    public static final String gsSqlException = "Exception in executing query [%s] ";
    /**
     * Takes the exception detail text as its single argument.
     */
    public static final String gsExceptionDetails = "Exception details: %s ";
    /**
     * Several database messages end with a trailing space, so text concatenated after them stays
     * separated.
     */
    public static final String gsSqliteDbPathError = "SQLite Database file path cannot be empty. ";
    public static final String gsDbConnectionInfo = "Creating database connection with url: %s ";
    public static final String gsDbConnectionFailed = "Unable to connect to Database. ";
    public static final String gsDbConnectionRetry = "Trying to establish connection. ";
    public static final String gsDbUrlMissing = "Database connection URL is empty or missing. ";
    public static final String gsDbPropertiesMissing = "Database connection properties is empty or missing. ";
    public static final String gsDbArgumentsMissing = "One or more required parameters is null or empty. ";
    /**
     * Takes the name of the properties file that lacks the connection settings.
     */
    public static final String gsInvalidPropertyFile = "%s file do not have required properties to connect to database";
    public static final String gsQuerySyncFailed = "failed to sync a pending query, moving it to failed backup.";
    /**
     * Takes the path of the file holding the unprocessed queries.
     */
    public static final String gsSqlFileException = "Unprocess Queries are backedup in '%s'";
    public static final String gsDbConFailDuringSync = "Postgres connection failed again while syncing";
    public static final String gsPostgresDownQueueProgress = "Postgres is still down, queueing up request";
    public static final String gsIoExceptionPostgres = "IO Exception while syncing to Postgres";
    public static final String gsSyncException = "Exception while syncing %s";
    public static final String gsUnableToLock = "Unable to get lock on %s";
    public static final String gsPostgresUpExecuteQueue = "Postgres is up, execute all pending queries.";
    public static final String gsQueryBackup = "Adding query to backup";
    public static final String gsUnableToExecute = "Unable to execute query. ";
    public static final String gsInternalDataBaseError = "Internal database error. ";
    public static final String gsMalformedSql = "Malformed SQL detected";
    /**
     * Two arguments: where the pending queries come from, then where they are synced to.
     */
    public static final String gsDbSyncInfo = "Syncing pending queries from %s to %s";
    /**
     * Has no placeholder and ends with a colon and space, so the URL has to be concatenated after
     * it; String.format would drop a URL passed as an argument.
     */
    public static final String gsDbCloseFail = "Unable to close connection for url: ";

    //Script plugin exceptions
    public static final String gsInvalidScript = " Invalid script path: %s";
    public static final String gsScriptNotExtracted = "Script content not extracted";
    /**
     * Takes the script or class name whose methods are missing.
     */
    public static final String gsMethodsNotImplemented = "Methods not implemented in %s";

    public static final String gsSourceNotSet = "Source Not Set for the Plugin";
    /**
     * Takes two key names; the script message extraction passes topic and payload, both of which
     * it requires on every element.
     */
    public static final String gsJsonKeyNotFound = "Json without Key: %s / %s";
    /**
     * No placeholder; raised when the element of the publish array is not a JSON object.
     */
    public static final String gsInvalidJson = "Unable to publish Message. Invalid Json";
    /**
     * Formatted with the topic first and the payload second, then logged at debug level.
     */
    public static final String gsMsgPostedInfo = "Message with topic %s posted to EventBus: %s";

    public static final String gsInitPreStart = "Initialize prestart method %s";
    public static final String gsInvokePreStart = "Invoke prestart method %s";
    /**
     * Takes the plugin name; the two prestart messages above take the method name instead.
     */
    public static final String gsNoPreStartMethods = "No preStart methods configured for plugin %s";

    /**
     * Takes the name of the script plugin that was declared as Daemon.
     */
    public static final String gsRejectDaemonScriptPlugin =
            "Script plugins cannot be of Daemon type. Found %s is of type Daemon";

    //Executor Plugin Messages
    public static final String gsExecutorDBError = "Executor DB Connection Failed at path %s";
    public static final String gsExecutorStartTime = "Start Time: %s";
    public static final String gsExecutorExecutionTime = "Time Taken (sec) for Execution: %s";
    /**
     * Takes the iteration number first, then the plugin name.
     */
    public static final String gsExecutorIterationInfo = "Starting Iteration %s for Plugin: %s";
    /**
     * Takes the sleeper's name first, then the sleep duration.
     */
    public static final String gsExecutorSleepInfo = "%s sleeping for %s";
    public static final String gsGenericExecutorInfo = "Generic Executor run for plugin: %s";
    public static final String gsExecutorMessageCountInfo = "Current Message Count: %s";
    public static final String gsExecutorSyncToDbInfo = "Executor Info synced to DB for plugin %s";

    // ScriptService messages
    public static final String gsSubprocessTimeout = "Time elapsed for subprocess execution";
    public static final String gsInvalidNullCmd = "Invalid cmd found: null";

    /**
     * Takes the name of the JSON field that was not found.
     */
    public static final String gsImproperJsonFormat = "Improper Json format: %s not found";

    // Properties Plugin messages
    public static final String gsEmptyOrNullString = "Null/Empty value not allowed. Property file: %s , Property: %s";
    /**
     * The properties plugin formats this with the file name only; the leading space appears in the
     * logged text.
     */
    public static final String gsInvalidContentPropertyFile = " Tried reading %s. No valid json content found";
    /**
     * Formatted with the fixed config directory path when it cannot be listed.
     */
    public static final String gsErrReadingConfig = "Config directory does not exist: %s ";

    // Metrics messages
    public static final String gsClientReqMsgFormat = "Client %s requested compressed message format: %b";
}
