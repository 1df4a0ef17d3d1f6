/*
 * Holds fixed log message texts used by the observability code. Some are String.format templates
 * whose placeholders callers must match in number and type; others end in a space or colon because
 * a value is appended by concatenation.
 */
package com.vmware.observability.common;

public class LogMessageConstants {
    
    public static final String gsLogInvokingInit = "Invoking init";
    
    public static final String gsLogInvokingExecute = "Invoking Execute";
    
    public static final String gsLogInvokingStop = "Invoking stop";
    
    public static final String gsLogInvokingStart = "Invoking start";
    
    public static final String gsLogInvokingRegister = "Invoking register";
    
    public static final String gsLogInvokingUnRegister = "Invoking unregister";
    
    public static final String gsLogInvokingCleanup = "Invoking Cleanup";
    
    public static final String gsLogCollectingCpuMetric = "Collect CPU Metric";
    
    public static final String gsLogCollectingRamMetric = "Collect Ram Metric";
    
    public static final String gsLogCollectingDiskMetric = "Collect Disk Metric";
    
    public static final String gsLogCollectingProcMetric = "Collect Proc Metric";
    
    public static final String gsLogInvokingDeflate = "Invoking Deflate";
    
    public static final String gsLogMessageRecieved = "Invoking Message Recieved";
    
    public static final String gsGetServiceDataFromMessage = "Invoking Get ServiceData From Message";
    
    public static final String gsStartingScheduler = "Starting scheduler...";
    
    /**
     * No placeholder; the offending value is appended after the trailing space.
     */
    public static final String gsPortConversionException = "Port conversion exception: ";
    
    public static final String gsSetEndpointArgumentsNotNull = "setEndpoint arguments cannot be empty or null";
    
    /**
     * Needs two floating-point arguments; passing an int to %f throws
     * IllegalFormatConversionException.
     */
    public static final String gsPageSizeLog = "pagesizeBytes= %f, pagesizeMB=%f";
    
    /**
     * Needs two integral arguments for the %d placeholders, clock rate first, then core count.
     */
    public static final String gsCpuLog = "Cpu Clock Rate= %d, Cpu Cores= %d";
    
    /**
     * The source name is appended by concatenation, hence the trailing space.
     */
    public static final String gsNoMetricConfigured = "No metric configured for observation from source ";
    
    public static final String gsExceptionLoadingDynamicLimits = "Exception occurred while loading dynamic limits: ";
    
    public static final String gsLoadingServiceLimits = "Loading service Limits";
    
    public static final String gsLoadingSystemLimits = "Load system resources limits";
    
    public static final String gsListeningTopics = "Listening on topics: (%s)";
    
    public static final String gsProcessingMetric = "Processing metric: %s";
    
    public static final String gsSystemMemTotal = "System memory total(kB): %s";
    
    public static final String gsStateCollectorIntervalTimeNotPresent = "StateCollector Collection Interval Not present in DB";
    
    /**
     * Three %s placeholders in order: pid, thread id, file name.
     */
    public static final String gsFailedFetchPid = "Failed fetch for pid : %s Thread ID : %s  File name : %s ";
    
    /**
     * Two %s placeholders: running list size first, then stopped list size.
     */
    public static final String gsNoDBUpdateLog =  " NO DB UPDATE running ServiceList Size: %s stopped ServiceList Size: %s";
    
    public static final String gsBootstrapUpdateLog =  " BOOTSTRAP running ServiceList Size: %s stopped ServiceList Size: %s";
    
    public static final String gsDBUpdateLog =  "DB UPDATE REQUIRED";
    
    /**
     * States the rule that cutOff must be greater than threshold.
     */
    public static final String gsExceptionCutOffLess = "Invalid knowledge object state sought, expected cutOff > threshold";
    
    public static final String gsSystemNetworkSpeed = "System Network Speed : %s";
    
    public static final String gsClientAuthFailed = "Client %s authentication failed";
    
    public static final String gsClientAuthSuccess = "Client %s authentication succeeded";
    
    public static final String gsClientConnClosed = "Client connection closed";
    
    public static final String gsAllClientConnClosed = "All Client connections closed";
}
