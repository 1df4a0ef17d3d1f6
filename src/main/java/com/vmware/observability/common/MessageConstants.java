/*
 * Holds the log and error message text shared across the observability code as public static final
 * String constants, so call sites pick a message by field name instead of repeating literals.
 * Fields whose text holds %s are patterns for String.format, which fills the placeholders in order
 * from its arguments. The others are fixed fragments that are joined to a value by concatenation,
 * which is why several start or end with a space. Each field is a compile-time constant, so Java
 * copies its text into the classes that use it, and an edited message only shows up once those
 * classes are recompiled.
 */
package com.vmware.observability.common;

// A class containing commonly used log messages
public class MessageConstants {
  public static final String gsFailedToLoadObservabilityProperties = "Stream is empty, failed to load observability.properties from class path.";
  public static final String gsNoPluginPathProvided = "plugin.json.path is not set or invalid in stellar.properties";
  public static final String gsFailedToLoadJmxProperties = "Stream is empty, failed to load Jmx.properties from class path.";

  /**
   * Takes nine arguments in this order: service name, system start time, service start time, total
   * time, current limit, current CPU usage, previous CPU usage, their difference and the health
   * value. String.format throws MissingFormatArgumentException if fewer are passed and ignores any
   * extras.
   */
  public static final String gsCpuHealthCalculationDtls = "CPU calculation details, Service Name : '%s', System start time : '%s', Service Start Time : '%s', Total time : '%s', Curr Limit: = '%s' shares, Current CPU usage: '%s', Prev CPU usage: '%s', Diff Cpu usage: '%s', CPU Health: %s";
  /**
   * Takes four arguments: service name, current usage and threshold in megabytes, then the health
   * value.
   */
  public static final String gsRamHealthCalculationDtls = "RAM calculation details, Service Name : '%s', Current usage: '%s' mb, Current threshold: '%s' mb, RAM Health: '%s'";
  /**
   * Takes five arguments: service name, current and previous disk IO in bytes, their difference,
   * then the health value.
   */
  public static final String gsDiskHealthCalculationDtls = "Disk calculation details, Service Name : '%s', CurrentDiskIO: '%s' bytes, PreviousDiskIO: '%s' bytes, DifferenceinIO: '%s' bytes DISK Health: '%s'";
  /**
   * Takes four arguments: service name, followed by its initial memory, CPU shares and disk limit.
   */
  public static final String gsObserverServiceInitDtls = "Initialized service : %s, Initial Memory: %s, Initial CPU shares: %s, Initial Disk limit: %s";
  public static final String gsObsErrorMemoryLimit = "Unable to get the initial memory limit for service: %s";
  public static final String gsObserverStarting = "Starting Observer Plugin...";
  public static final String gsObserverStarted = "Observer Plugin started.";
  public static final String gsObsSvcsDetected = "%s services detected by observer.";
  /**
   * Takes three arguments: the bracketed prefix, the topic, and the message body, which starts
   * after a line break.
   */
  public static final String gsObsEventbusMsg = "[%s], sending message on Topic: [%s]. \nMessage: %s ";
  public static final String gsObsDbInitException = "Exception during initializing observer database. Exception details: %s";
  public static final String gsObsErrorMessageNull = "Message/Topic cannot be null";
  public static final String gsObsMessageDtls = "Processing message from topic: %s";
  public static final String gsObsErrorGettingSvcs = "Error in getting list of services from: %s";
  public static final String gsUnsupportedMetric = "Metric type - %s is unsupported, contact Acme";
  public static final String gsUnknownService = "%s is not in Health Calculator Cache";
  /**
   * Takes four arguments: service, metric, old limit and new limit.
   */
  public static final String gsMetricLimitUpdate = "Service - '%s', updated current limit of Metric - '%s' from '%s' to '%s' units.";
  public static final String gsUnknownSystemService = "%s is unknown/Inactive service";
  public static final String gsObsErrorRestart = "Unable to feed %s restart details to database";
  public static final String gsDupOpWarning = "Duplicate request for %s";
  public static final String gsErrServiceName = "Service name cannot be null";
  public static final String gsErrNoMetricType = "No Metric to process";
  public static final String gsErrMetricType = "Metric Type cannot be null";
  public static final String gsProcessingEBmessage = "Processing Message: %s";
  /**
   * Takes two arguments: the default value used, then the exception details.
   */
  public static final String gsErrSystemClockTicks = "Exception occurred while getting System Clock Tick in Hertz. Using default value of %s. Exception details: %s.";
  public static final String gsErrObsPropertyFile = "Unable to locate properties file : %s";
  public static final String gsErrReadPropertyFile = "Exception while reading properties file : %s";
  /**
   * These fragments carry no placeholders, so a value is joined to them by concatenation. The
   * trailing space here and the leading space of gsReconnecting keep words apart, so joining this,
   * "svc" and gsReconnecting yields "Jmx connection disconnected for service svc Reconnecting...".
   */
  public static final String gsJmxConnectionDisconnected = "Jmx connection disconnected for service ";
  public static final String gsReconnecting = " Reconnecting...";
  public static final String gsMalformedURLException = "MalformedURLException Exception while creating URL for port ";
  public static final String gsJmxConnectionFail = "IO Exception , Not able to create Jmx connection for port ";
  public static final String gsNoJavaService = "is not java service , So skip Jmx Connection ";
  public static final String gsJmxPortNull = "Jmx port is null for service ";
  public static final String gsJsonParseException = "JsonParseException while parsing Message ";
  public static final String gsNullMessage = "Incoming Message is null ";
  public static final String gsMessageDataNull = "Message Data is null , So skip ";
  public static final String gsJvmCollectException = "Exception while collecting JVM details ";
  public static final String gsJvmCollectorOutput = " Jvm Collector JSON output  ";
  public static final String gsExceptionMemoryAttribute = " Exception occur while fetching Memory Attribute for ";
  public static final String gsExceptionObjectFetching = " Exception occur while fetching Object ";
  public static final String gsGCNotFound = " Not found any GC of service ";
  public static final String gcSkipGCcollection = " So skip collecting GC detail ";
  public static final String gcExceptionFetchingGCDetail = "Exception occur while fetching GC details for ";
  public static final String gcResultLenghtNotCorrect = " File result length not correct";
  public static final String gcUnMountedPartition = " readCompleted and writesCompleted both are zeroof partition , So skip ";
  public static final String gcReadWriteWithoutMountPoint = " No mount point of partition , But read or write has done. ";
  public static final String gcNoFileSystemFound = "No file System found of mount point ";
  public static final String gcNoFileStoreFound = "No file store found of mount point ";
  public static final String gcFileStoreIOException = "Excption while getting FileStore detail";
  public static final String gcExceptionExcuteCommand = "Exception while executing command ";
  public static final String gcJmxConnectionSuccessfull = "JMX connection created of service";

  public static final String gsDiskCollectorOutput = " disk Collector JSON output  ";
  public static final String gsPidNotExist = "Pid not Exist for %s";
  public static final String gsPathNotFound = "%s path is not found";
  public static final String gsIsNull = "%s is null";

  /**
   * RlangHelper's init fills this with the configured definitions directory before it creates the
   * interpreter.
   */
  public static final String gsRlangDir = "Rlang definations directory: %s";
  /**
   * Takes no arguments, because RlangHelper uses it as-is for both the logged error and the
   * ExceptionInInitializerError text when the definitions path setting is missing.
   */
  public static final String gsRlangDefnDirNotset = "Rlang definations directory path not set";
  public static final String gsErrCpuClockRate = "Unable to read cpu clock rate";

  public static final String gsCgroupNamesListEmpty = "CgroupNames list is empty";

  public static final String gsChangedMetricCount = "Number of metrics whose status got changed: %s";
  public static final String gsEnabledMetric = "Enabled metric: %s";
  public static final String gsDisabledMetric = "Disabled metric: %s";
  public static final String gsUpdatedEnabledMetricsCount = "Updated number of enabled metrics: %s";
}
