/*
 * Central store of the values that the observability code shares: property keys, JSON field names,
 * topic and plugin names, /proc and /sys path fragments, shell command templates and SQL
 * statements. Most members are String or primitive compile-time constants, which javac copies into
 * every class that reads them. Changing one of those therefore means recompiling its users, and
 * reading one does not initialize this class. A few members are computed instead, by calling
 * ObserverUtils or by copying another class's field, and those run once, in textual order, during
 * class initialization. Many strings are fragments or String.format templates that callers
 * complete by concatenation or by filling %s and %d slots.
 */
package com.vmware.observability.common;

import com.vmware.observability.observer.ObserverUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no instance state, so all use goes through the static members. Several members share one
 * value, for example gsRamSize and gsResident, or gsTask and gsShelltaskString. Equal string
 * literals are interned, so such pairs compare equal even with ==.
 */
public class Constants {
    // Global descriptions
    public static final String gsServiceListPathKey = "servicelist.json.path";
    public static final String gsMetricListPathKey = "metriclist.json.path";
    public static final String gsRlangDefnDirPathKey = "rlang.definitions.path";
    public static final String gsRlangMaxDbConnections = "rlang.max.db.connections";
    public static final String gsRlangMaxDbConnectionTimeSec = "rlang.max.db.connection.timeSec";

    public static final String gsServiceName = "serviceName";
    public static final String gsPid = "pid";
    public static final String gsTimeStamp = "timeStamp";
    public static final String gsEpoch = "epoch";
    public static final String gsValue = "value";
    public static final String gsHealth = "health";
    public static final String gsMetricType = "metricType";
    public static final String gsFactor = "factor";
    /**
     * String.format(gsTwoDeciFormat, 7.0) gives "7.00" and 7.456 gives "7.46". The overload
     * without a Locale uses the default locale, which may print a comma as the decimal separator.
     */
    public static final String gsTwoDeciFormat = "%.2f";

    /* Status descriptions */
    public static final String gsHealthyZero = "0";
    /**
     * Health codes are strings, not ints, so they compare with equals. "0" is also the value of
     * gsRunningState and gsZero, so the text alone does not tell a health code from a run state.
     */
    public static final String gsTrendingUnHealthyOne = "1";
    public static final String gsUnHealthyTwo = "2";

    /* Resource descriptions */
    public static final String gsResourceUsage = "ResourceUsage";
    public static final String gsUsage = "usage";
    public static final String gsThreshold = "threshold";
    public static final String gsCutoff = "cutoff";

    /* Service status descriptions */
    public static final String gsServiceState = "ServiceState";
    public static final String gsServiceStatePublisher = "ServiceStatePublisher";
    public static final String gsTypeState = "state";
    /**
     * Run states are signed strings: Integer.parseInt turns them into 0, -1 and -2.
     */
    public static final String gsRunningState = "0";
    public static final String gsStoppedState = "-1";
    public static final String gsUnMonitoredState = "-2";

    public static final String gsFile = "file";
    public static final String gsKeys = "keys";

    public static final String gsCpu = "cpu";
    public static final String gsRam = "ram";
    public static final String gsDisk = "disk";
    public static final String gsDiskSystem = "disksystem";
    public static final String gsThreads = "threads";
    /**
     * Has slashes on both sides, so gsProcFs + "1234" + gsTask builds "/proc/1234/task/".
     */
    public static final String gsTask = "/task/";
    public static final String gsNetwork = "network";
    public static final String gsStack = "stack";
    public static final String gsStackTrace = "stackTrace";
    public static final String gsProc = "proc";
    public static final String gsProcess = "process";
    public static final String gsJvmDetails ="jvm";
    public static final String gsCollectorTopic = "collector";
    public static final String gsSystemTopic = "system";

    /* Limits change descriptions */
    public static final String gsLimitTopic = "limit";
    public static final String gsLimits = "limits";
    public static final String gsHardeningTopic = "hardening";

    public static final String gsServiceStatus = "ServiceStatus";
    public static final String gsServiceStateChangeTopic = "ServiceStateChange";

    /**
     * gsProcFs + "1234" + gsStatFs builds "/proc/1234/stat". The slashes inside these fragments
     * are what let plain concatenation produce a valid path.
     */
    public static final String gsProcFs = "/proc/";
    public static final String gsStatFs = "/stat";
    public static final String gsSlash = "/";
    
    //Collector plugins names    
    public final static String gsCpuCollectorPluginName = "CpuCollectorPlugin";
    public final static String gsMemoryCollectorPluginName = "MemoryCollectorPlugin";
    public final static String gsProcCollectorPluginName = "ProcCollectorPlugin";
    public final static String gsStackCollectorPluginName = "StackCollectorPlugin";
    public final static String gsDiskCollectorPluginName = "DiskCollectorPlugin";
    public final static String gsThreadDiskCollectorPluginName = "ThreadDiskCollectorPlugin";
    public final static String gsThreadMemoryCollectorPluginName = "ThreadMemoryCollectorPlugin";
    public final static String gsThreadProcCollectorPluginName = "ThreadProcCollectorPlugin";
    public final static String gsThreadCpuCollectorPluginName = "ThreadCpuCollectorPlugin";
    public final static String gsThreadStackCollectorPluginName = "ThreadStackCollectorPlugin";
    public final static String gsMonitorAndPidDispatcherPluginName = "MonitorAndPidDispatcherPlugin";
    public final static String gsServiceStatusPluginName = "ServiceStatusPlugin";
    public final static String gsNetworkCollectorPluginName = "NetworkCollectorPlugin";

public final static String gsDBMetricsCollectorPluginName ="DBMetricsCollectorPlugin";
public final static String gsPortMetricsCollectorPluginName = "PortMetricsCollectorPlugin";
public final static String gsCpuStatCollectorPluginName = "CpuStatCollectorPlugin";
public final static String gsCpuInfoCollectorPluginName = "CpuInfoCollectorPlugin";
/**
 * Plugin names are exact, case-sensitive strings. This one and gsUptimeCollectorPluginName start
 * in lower case, unlike the others.
 */
public final static String gsLoadAvgCollectorPluginName = "loadAvgCollectorPlugin";
public final static String gsMemoryStatCollectorPluginName = "MemoryStatCollectorPlugin";
public final static String gsSocketStat6CollectorPluginName="SocketStat6CollectorPlugin";
public final static String gsSocketStatCollectorPluginName="SocketStatCollectorPlugin";
public final static String gsUptimeCollectorPluginName="uptimeCollectorPlugin";


    public final static String gsMetricCollectionTask ="MetricCollectionTask";
    public final static String gsServiceControlPluginName = "ServiceControlPlugin";
    /**
     * Both keys are read during class initialization by gIntDiskLimit and gfCpuLimit below.
     */
    public final static String gsDiskHealthLimitKey = "observer.disk.limit";
    public final static String gsCpuHealthLimitKey = "observer.cpu.limit";
    public final static String gsLimitCollectorPluginName = "LimitCollectorPlugin";

    public final static String gsNetworkDeviceStatCollectorPluginName  ="NetworkDeviceStatCollectorPlugin";
    public final static String gsNetworkStatisticCollectorPluginName  ="NetworkStatisticCollectorPlugin";
    public final static String gsVirtualMemoryStatCollectorPluginName = "VirtualMemoryStatCollectorPlugin";

    /* Global commands*/
    public static final String gsnewLine    = "\n";
    public static final String gsColonNewLineSeparator    = ":\n";
    public static final String gsColonSpaceSeparator = ": ";
    /**
     * A lone pipe is a regex metacharacter (alternation), so passing it to String.split splits
     * around every character rather than at pipes. Used as plain text with indexOf or
     * concatenation, it is literal.
     */
    public static final String gsPipeSeparator = "|";
    /**
     * "a  b\tc".split(gsRegexSpaces) gives ["a","b","c"]. A leading space yields an empty first
     * element, which trim() before splitting avoids.
     */
    public static final String gsRegexSpaces  = "\\s+";
    /**
     * Matches each run of non-digit characters, so splitting on it keeps the numbers. "12 kB,
     * 34".split(gsRegexDigit) gives ["12","34"], while "x12" gives ["","12"] because of the
     * leading match.
     */
    public static final String gsRegexDigit = "\\D+";
    /**
     * Ends in a space so a pattern can be appended directly. With -f, pgrep matches against the
     * full command line, not just the process name.
     */
    public static final String gsPgrep = "pgrep -f ";

    public static final String gsSize  = "size";
    public static final String gsShare  = "share";
    public static final String gsText  = "text";
    public static final String gsLib  = "lib";
    public static final String gsData  = "data";
    public static final String gsDirtyPages = "dirtypages";


    public static final String gsTotalService     ="totalService";
    public static final String gsUnMonitored      ="unmonitored";
    public static final String gsStopped          ="stopped";
    public static final String gsRunning          ="running";
    
    // Timer interval Names
    public static final String SERVICE_STATUS_INTERVAL_TIME = "SERVICE_STATUS_INTERVAL_TIME";
    public static final String THREAD_STATE_INTERVAL_TIME   = "THREAD_STATE_INTERVAL_TIME";
    public static final String SYNC_ENABLE_METRIC_TIME      = "SYNC_ENABLE_METRIC_TIME";
    public static final String PLUGIN_INTERVAL_TIME      = "PLUGIN_INTERVAL_TIME";

    //keys for plugin hashmap saving

    public static final String gsDbConCnt = "dbConCnt";
    /**
     * String.format fills %s, and the result is a shell pipeline whose output is a line count as
     * text. Both grep stages match plain substrings anywhere on a line.
     */
    public static final String gsDbConCntCmd = "netstat -np |grep %s | grep 5432 | wc -l";
    public static final String gsPortJsonFilePath = "/usr/lib/vmware-visl-integration/firstboot/ports.json";
    public static final String gsDefault="default";
    /**
     * String.format(gsEstablishedCmd, "8080") gives "netstat -ntu | grep 8080 | grep ESTABLISHED |
     * wc -l". grep matches the argument as a substring anywhere on the line, in either address
     * column. The three sibling commands below differ only in the state word.
     */
    public static final String gsEstablishedCmd="netstat -ntu | grep %s | grep ESTABLISHED | wc -l";
    /**
     * Each key ends in a dot so a port number appends directly: gsPortStatEstablishKey + 8080
     * gives "PortStat.established.8080".
     */
    public static final String gsPortStatEstablishKey="PortStat.established.";
    public static final String gsClosedWaitCmd="netstat -ntu | grep %s | grep CLOSE_WAIT | wc -l";
    public static final String gsPortStatClosedWaitKey="PortStat.closed_wait.";
    public static final String gsTimeWaitCmd="netstat -ntu | grep %s | grep TIME_WAIT | wc -l";
    public static final String gsPortStatTimeWaitKey="PortStat.time_wait.";
    public static final String gsListenCmd="netstat -ntu | grep %s | grep LISTEN | wc -l";
    public static final String gsPortStatListenKey="PortStat.listen.";
    public static final String gsDbStats="DbStats";

    public static final String gsPortStats="portStats";
    public static final String gsCpuInfo="CpuInfo";
    public static final String gsStat="stat";
    public static final String gsNproc="nproc";
    public static final String gsLoadAvg="loadavg";
    public static final String gsNetDev="netdev";
    public static final String gsUpTime="uptime";
    public static final String gsVmStat="vmstat";
    public static final String gsProcessState="processState";
    public static final String gsSocketStat6="socketstat6";
    public static final String gsSocketStat="socketstat";
    public static final String gsOpenFD = "openFds";
    public static final String gsShellCmd = "/bin/sh";
    public static final String gsShellCmdOption = "-c";
    /**
     * gsShellLsCmd + "1234" + gsShellFDCountCmd builds "ls /proc/1234/fd/ | wc -l". Because of the
     * pipe, that text has to run through a shell, here gsShellCmd with gsShellCmdOption.
     */
    public static final String gsShellLsCmd = "ls /proc/";
    public static final String gsShellFDCountCmd = "/fd/ | wc -l";
    /**
     * final fixes only the array reference; any caller can reassign an element, and every user
     * sees that change. The third slot holds gsShellFDCountCmd, the tail of the fd-count pipeline.
     */
    public static final String[] gsCommandArray = new String[] {gsShellCmd , gsShellCmdOption , gsShellFDCountCmd };
    public static final String gsShellFdString = "/fd/";
    public static final String gsShelltaskString="/task/";
    public static final String gsUtf8 = "UTF-8";



    //Observer Daemon plugins like JMX properties should be load from this json file
    public final static  String gsObsPluginJsonPathKey = "plugin.json.path";
    public final static String gsObservabilityProperties="/observability.properties";
    public final static String gsJmxProperties="Jmx.properties";
    public final static String gsLocalHost="127.0.0.1";
    public final static String gsJmxCredential="jvm.remote.credentials";
    public static final String gsCloudvmRamSizePath="/usr/sbin/cloudvm-ram-size";
    public static final String gsExecuteCloudvmRS="/usr/bin/python /usr/sbin/cloudvm-ram-size";
    public static final String gsServicesJsonFile = "/usr/lib/vmware-visl-integration/config/services.json";
    public static final String gsServiceLayoutFile = "/etc/vmware/service-layout.mfx";
    public static final String gsVsphereClientServiceName = "vsphere-client";
    public static final String gsVchaClientServiceName = "vcha";
    public static final String gsApplianceJSonKey = "appliance";
    public static final String gsServiceNameJsonKey = "serviceName";

    public static final String gsObserverId = "observerId";
    public static final String gsObserverPluginName = "observer_plugin";
    public static final String gsObserverTopicName = "observer";

    public static final String gsResident     ="resident";
    public static final String gsNewAllocation = "newAllocation";
    public static final String gsUtime         = "utime";
    public static final String gsStime         = "stime";
    public static final String gsCutime        = "cutime";
    public static final String gsCstime        = "cstime";
    /**
     * Command text, not a value. gfClockTicks below is computed separately, through ObserverUtils.
     */
    public static final String gsSysClockTick  = "getconf CLK_TCK";
    public static final String gsSysTime       = "starttime";
    public static final String gsSysUptimeFile = "/proc/uptime";
    public static final String gsBashpath	   = "/bin/bash";
    public static final String gsSudo          = "/usr/bin/sudo";
    public static final String gsCmdOption     = "-c";
    public static final String gsPageSize      = "getconf PAGE_SIZE";
    public static final String gsWriteBytes = "write_bytes";
    public static final String gsReadBytes = "read_bytes";


    /**
     * Takes no parameters and returns two columns in order: metric_type, then stat_table_name.
     */
    public static final String getRequestMap = "SELECT metric_type, stat_table_name FROM request_mapping";


    // path list
    public static  String gsDefaultStatSqliteDbPath = "/var/vmware/applmgmt/appliance_stats.sqlite";
    /**
     * Neither final nor a compile-time constant. It copies the same-named field of another
     * Constants class when this class initializes, and a later assignment to either field does not
     * change the other.
     */
    public static String gsDefaultVcdbPropsPath = com.vmware.stellar.common.Constants.gsDefaultVcdbPropsPath;
    /**
     * Public arrays: final fixes only the reference, so an element written by any user is seen by
     * all.
     */
    public static final String[] gsVcdbStatsTblSpcs = {"hs1", "hs2", "hs3", "hs4"};
    public static final String[] gsVcdbEatTblSpcs = {"event", "alarm", "task"};
    /**
     * The table name goes in through String.format's %s and is spliced into the SQL text. Row
     * values bind to the ? placeholders in column order: 3 for memory, 5 for storage, 10 for
     * network and 2 for CPU.
     */
    public static final String gsStatMemoryTable = "INSERT INTO %s (timestamp, usage, swap_usage) VALUES (?, ?, ?)";
    public static final String gsStatStorageTable = "INSERT INTO %s (timestamp, mount_point, totalSize, util, used) VALUES (?, ?, ?, ?, ?)";
    public static final String gsStatNetworkTable = "INSERT INTO %s (timestamp, interface_name, rx_activity, rx_packetRate, rx_error, rx_drop, tx_activity, tx_packetRate, tx_error, tx_drop) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    public static final String gsStatCpuTable = "INSERT INTO %s (timestamp, util) VALUES (?, ?)";


    //Remediation engine constants and startup.
    public static final String gsOldState = "oldstate";
    public static final String gsNewState = "newstate";
    public static final String gsServicesTableName = "services";
    public static final String gsEqual = "=";
    public static final String gsOpResult = "opresult";
    public static final String gsServiceControlTopic = "remediation";
    public static final String gsServiceUnknown = "unknown";

    // sqlite columns
    public static final String gsOpDuration = "opDuration";
    public static final String gsOperation = "op";
    public static final String gsOpRetryCount = "retryCount";
    public static final String gsServiceType = "serviceType";
    public static final String gsActive = "active";
    public static final String gsInactive = "inactive";
    public static final String gsFail = "failed";
    public static final String gsFailState = "Fail";
    public static final String gsSuccessState = "Success";
    /**
     * Each prefix ends in a space so the service name appends directly: gsSystemdServiceStart +
     * "foo" gives "systemctl start foo". The service-control prefixes below follow the same
     * pattern.
     */
    public static final String gsSystemdServiceStart ="systemctl start ";
    public static final String gsSystemdServiceStop = "systemctl stop ";
    public static final String gsSystemdServiceRestart = "systemctl restart ";
    /**
     * systemctl is-active prints the unit's state, which can be one of the words held by gsActive,
     * gsInactive and gsFail above.
     */
    public static final String gsActiveSystemdService = "systemctl is-active ";
    public static final String gsVmonServiceStart ="service-control --start ";
    public static final String gsVmonServiceStop = "service-control --stop ";
    public static final String gsVmonServiceRestart = "service-control --restart ";
    public static final String gsVmonServiceStatus = "service-control --status ";
    public static final String gsTimeWindow = "timeWindow";

    //Service Control related
    public static final int gsServiceControlThreshold = 3;
    public static final String gsServiceControlPluginDb = "/storage/db/serviceControlPlugin.db";
    /**
     * These are the column names of SERVICECONTROL_PLUGIN_DATA as used in the two statements
     * below.
     */
    public static final String gsOp = "_op";
    public static final String gsRetryCount = "_retryCount";
    public static final String gsOpDurationKey = "_opDuration";
    public static final String gsLastStartTime = "_lastStartTime";
    public static final String gsOpStatus = "_opStatus";
    /**
     * Binds six values in order: service name, op, retry count, op duration, last start time, op
     * status. In SQLite, REPLACE deletes any existing row that conflicts on a unique or primary
     * key before inserting, so with such a key on _servicename a service keeps one row.
     */
    public static final String gsInsertServiceControlTable = "REPLACE INTO SERVICECONTROL_PLUGIN_DATA (_servicename, _op, _retryCount, _opDuration, _lastStartTime, _opStatus) VALUES (?,?,?,?,?,?)";
    /**
     * Takes the service name as its only parameter. It returns five columns in the order listed,
     * without the name.
     */
    public static final String gsSelectServiceControlTable = "SELECT  _op, _retryCount,_opDuration, _lastStartTime, _opStatus FROM  SERVICECONTROL_PLUGIN_DATA  WHERE _servicename = ?";


    //Constants related to sqlite observer
    public static final String gsObserverDbPath                = "/storage/db/observer.db";
    /**
     * These eight names must match the columns in gsSelectLimitTableRow and gsUpdateAllLimits.
     * gsUpdateMetricLimit's %s takes one of them.
     */
    public static final String gsColInitRAMLimit               = "_initialMemoryLimit";
    public static final String gsColInitCPULimit               = "_initialCPULimit";
    public static final String gsColInitDISKLimit              = "_initialDISKLimit";
    public static final String gsColInitNWLimit                = "_initialNWLimit";

    public static final String gsColCurrRAMLimit               = "_currentMemoryLimit";
    public static final String gsColCurrCPULimit               = "_currentCPULimit";
    public static final String gsColCurrDISKLimit              = "_currentDISKLimit";
    public static final String gsColCurrNWLimit                = "_currentNWLimit";

    /**
     * IF EXISTS makes the drop a no-op when the table is absent.
     */
    public static final String gsDropLimitTable                = "DROP TABLE IF EXISTS OBSERVER_LIMIT";
    //Insert row while starting up if row is not present
    public static final String gsSelectLimitTableRow           = "SELECT _servicename,        _initialMemoryLimit, _initialCPULimit,    _initialDISKLimit,   _initialNWLimit,      _currentMemoryLimit, _currentCPULimit,    _currentDISKLimit,   _currentNWLimit      FROM OBSERVER_LIMIT  WHERE _servicename = ?";
    /**
     * Inserts only the service name. The eight limit columns take whatever defaults the table
     * defines.
     */
    public static final String gsInsertLimitTableRow           = "INSERT INTO OBSERVER_LIMIT (_servicename) VALUES (?)";
    /**
     * The column comes in through %s, for example String.format(gsUpdateMetricLimit,
     * gsColCurrCPULimit). The two ? values then bind as the new limit and the service name. SQLite
     * identifiers are case-insensitive, so _serviceName matches the _servicename column.
     */
    public static final String gsUpdateMetricLimit             = "UPDATE OBSERVER_LIMIT SET %s = ? WHERE _serviceName = ?";
    /**
     * Nine parameters in order: the four initial limits (memory, CPU, disk, network), then the
     * four current limits in the same order, then the service name.
     */
    public static final String gsUpdateAllLimits               = "UPDATE OBSERVER_LIMIT SET  _initialMemoryLimit = ?,  _initialCPULimit    = ?,  _initialDISKLimit   = ?,  _initialNWLimit     = ?,  _currentMemoryLimit = ?,  _currentCPULimit    = ?,  _currentDISKLimit   = ?,  _currentNWLimit     = ?   WHERE _serviceName  = ?  ";


    /*Default constants*/
    public static final short gsDefaultIntervalConstant = 5;
    public static final short gshKiloByte = 1024;
    /**
     * 60000 is 60 × 1000 milliseconds; the ten- and thirty-minute values are 10 × and 30 × that.
     */
    public static final int giOneMinMillis = 60000;
    public static final int giTenMinMillis = 600000;
    public static final int giThirtyMinMillis = 1800000;
    public static final int gIntNegOne  =-1;
    public static final  int gIntZero  =0;
    public static final  int gIntOne  =1;
    public static final int gShortTwo   = 2;
    public static final int gShortThree = 3;
    public static final int gIntFour    = 4;
    public static final int gIntFive    = 5;
    public static final int gIntCent    = 100;
    public static final int giThousand = 1000;
    public static final int gIntNegHealth = -999;
    /**
     * Fallback handed to ObserverUtils when gIntDiskLimit is computed.
     */
    public static final int gIntDefaultDiskLimit = 8192;
    /**
     * Computed during class initialization and not inlined into callers, so reading it triggers
     * that initialization. The result is cast to Integer and unboxed. Any exception here,
     * including from the cast or unboxing, surfaces as ExceptionInInitializerError, and later uses
     * of the class then fail with NoClassDefFoundError.
     */
    public static final int gIntDiskLimit = (Integer) ObserverUtils.getDefaultLimitFromProperty(gsDiskHealthLimitKey, gIntDefaultDiskLimit);
    public static final float gfDefaultRamLimit = 80;
    public static final float gfDefaultCpuLimit = 0.0001f;
    /**
     * Follows the same initialization and failure rules as gIntDiskLimit, with a Float cast and
     * gfDefaultCpuLimit as the fallback.
     */
    public static final float gfCpuLimit = (Float) ObserverUtils.getDefaultLimitFromProperty(gsCpuHealthLimitKey, gfDefaultCpuLimit);
    /**
     * Evaluated once, during class initialization, and kept as a float for as long as the class is
     * loaded.
     */
    public static final float gfClockTicks = ObserverUtils.getSystemClockTicks();


    /* Metrics */
    public static final List<String> METRICS_LIST = new ArrayList<String>(
            Arrays.asList(gsRam, gsCpu, gsDisk, gsNetwork, gsStack));

    public static final String gsName = "Name";

    public static final String gsTotalCompilationTime = "TotalCompilationTime";

    //Disk Constants
    public static final String gsEtcFs = "/etc/";
    public static final int gsDiskStatsFileSize = 14;
    public static final int gsPartitionsFileSize = 4;
    public static final String gsDiskStatsFs = "diskstats";
    public static final String gsPartitionsFs = "partitions";
    public static final String gsMeminfoFs = "meminfo";
    public static final String gsFstabFs = "fstab";
    public static final String gsMountsFs = "mounts";
    /**
     * Ends at "/dev/" so a device name appends directly: + "sda1" gives "lsblk -o mountpoint  -n
     * -l  /dev/sda1". -n drops the header line and -l prints a flat list.
     */
    public static final String gsCommandGetMountPoint = "lsblk -o mountpoint  -n -l  /dev/";
    public static final String gsDefaultServerIP = "::0";
    public static final String gsDefaultPublisher="localhost";
    public static final int giDefaultPort = 3023;
    public static final String gsZero = "0";
    public static final String gsSystem = "system";
    public static final String gsObserver = "observer";

    public static final String gsWFip = "wf.ip";
    public static final String gsWFport = "wf.port";
    public static final String gsWFtoken = "wf.token";
    public static final String gsSAip = "sa.ip";

    public static final String gsAppliance = "appliance";
    public static final String gsPluginName = "pluginName";
    public static final String gsService = "service";

    public static final String gsLevel = "level";

    public static final String gsMetricBase = "wf.metric.base";
    public final static String gsDefaultEndpoint = "/observability";
    /**
     * Takes the username, then the password. String.format inserts them verbatim, with no JSON
     * escaping, so both values must already be JSON-safe.
     */
    public static final String gsAuthPayload = "{ \"username\": \"%s\" , \"password\": \"%s\" } ";


    // Disk provider
    public static final String gsTotalSpace = "totalSpace";
    public static final String gsUsedSpace = "usedSpace";
    public static final String gsFreeSpace = "freeSpace";
    public static final String gsDiskProducer = "FileSystemMonitor";
    public static final String gsFileSystem = "filesystem";
    /**
     * 1048576 is 1024 × 1024, so 5242880 bytes divided by giOneMegaByte is 5.
     */
    public static final int giOneMegaByte = 1048576;
    public static final String gsUnitMB = "MB";
    public static final String gsUnit = "unit";

    public static final String gsFsType = "type";
    public static final String gsDiskName = "diskName";
    public static final String gsReadOnly = "readOnly";

    public static final String gsThreadId = "threadId";
    public static final String gsState = "State";

    // JMX Constants
    public static final String gsQueryLike = "SELECT * from source where name LIKE ?";
    /**
     * Bound to gsQueryLike's single ? parameter. The % wildcard makes it match every name that
     * begins with "jvm".
     */
    public static final String gsJvmLike = "jvm%";
    public static final String gsCommaStr = ",";

    public static final String gsJmxRole = "jmxrole";
    public static final String gsJmxPassword = "jmxpassword";
    public static final String gsRmi = "rmi";

    public static final String gslocalHostURL = "/jndi/rmi://localhost:";
    public static final String gsJmxrmi = "/jmxrmi";
    //JmxConstants.
    public static final String gsNameSmall = "name";
    /**
     * Char constants suited to String.replace(char, char): "Old Gen".replace(gcSpace,
     * gcUnderscore) gives "Old_Gen".
     */
    public static final char gcSpace = ' ';
    public static final char gcUnderscore = '_';
    public static final String gsSpace = "";
    public static final String gsDot = ".";
    public static final String gsGcInfoCompositeType = "GcInfoCompositeType";

    //JVMConstants
    public static final String gsDuration = "duration";
    public static final String gsstartTime = "startTime";
    public static final String gsEndTime = "endTime";
    public static final String gsMemoryUsage = "MemoryUsage";
    public static final String gsInit = "init";
    public static final String gsCommited = "commited";
    public static final String gsMax = "max";
    public static final String gsUsed = "used";
    public static final String gsCpuUsage = "cpuUsage";
    public static final String gsIdle = "idle";
    public static final String gsJvmMetric = "JvmMetric";
    public static final String gsJVMCollectorPlugin = "JVMCollectorPlugin";

    public static final String gsServiceMonitor = "ServiceUptimeMonitor";
    public static final String gsProcessMonitor = "ProcessThreadStateMonitor";
    public static final String gsLimitsMonitor = "LimitsViolation";

    public static final String gsProcUptime = "/proc/uptime";
    public static final String gsWarmupTimeSecs = "system.warmup.time.secs";
    /**
     * With String.matches the whole text must match, so it accepts text whose first character is
     * X, x or Z, and group 1 captures the rest. "Zabc" matches with group 1 "abc"; "Sabc" does
     * not. With Matcher.find the match may start anywhere.
     */
    public static final String gsProcStatePattern = "[XxZ](.*)";
    public static final String gsMetricState = "State";
    public static final String gsMetricThreads = "threads";
    /**
     * Holds the same value as gsResident, so the two are interchangeable in comparisons.
     */
    public static final String gsRamSize
   = "resident";

    public static final String gsMonitorPeriod = "knowledge.window.secs";
    public static final String gsServiceWaitTime = "service.start.wait.time.secs";

    public static final String gsEnabledServices = "SELECT name FROM services WHERE status = 1";

    /**
     * Fills, in order, two %s values (outer key and serviceName) and two %d values (status and
     * factor). %d requires integral arguments, or String.format throws
     * IllegalFormatConversionException. For example, format(gsRestartMessage, "svc", "svc", 2, 1)
     * yields {"svc" : {"serviceName" : "svc", "pid" : "-1", "status" : 2,"factor" : 1, ...} }.
     */
    public static final String gsRestartMessage = "{ \"%s\" : {\"serviceName\" : \"%s\", \"pid\" : \"-1\"," +
            " \"status\" : %d,\"factor\" : %d, \"metricType\" : \"Health\", \"action\" : 1} }";

    /**
     * The threshold > -1 filter leaves out rows whose threshold is -1 or lower.
     */
    public static final String gsServiceLimits = "SELECT name, threshold FROM servicelimits WHERE threshold > -1";
    /**
     * %s receives the body of the IN list as SQL text, for example "'collector','system'", because
     * one ? binds one value. Seven columns come back in the order listed.
     */
    public static final String gsGetObserverMetricDetails =
            "SELECT metricId, metricName, sourceTopic, functionName, unit," +
                    "knowledgeWindowSize, systemResource " +
                    "FROM metricDetails WHERE status = 1 AND sourceTopic in (%s)";
    /**
     * Takes metricId as its only parameter and returns four columns: serviceName, threshold,
     * cutOff, maxVal.
     */
    public static final String gsGetServiceLimits = "SELECT serviceName, threshold, cutOff, maxVal " +
            "FROM serviceLimit where metricId = ?";
    /**
     * Same %s rule as gsGetObserverMetricDetails; it returns ten columns in the order listed.
     */
    public static final String gsGetObserverSystemMetricDetails =
            "SELECT metricId, metricName, sourceTopic, functionName, unit," +
                    "knowledgeWindowSize, knowledgeFunction, maxVal, threshold, cutoff " +
                    "FROM systemMetricDetails WHERE status = 1 AND sourceTopic in (%s)";

    //JVM metricName
    public static final String gsMetricName = "MetricName";
    //max session count for knowledge window

    public static final int MAX_SESSIONS = 100;


    /*Default constants*/
    public static final short mshDefaultThreadIntervalConstant = 20;

    public static final String gsThreadStateTopic = "ThreadStateTopic";
    public static final String gsThreadState = "ThreadState";

    // Cgroup Memory Collector Plugin
    public static final String gsCgroupMemoryCollectorPluginName = "CgroupMemoryCollectorPlugin";
    public static final String gsCgroupMemory = "cgroupMemory";
    public static final String gsCgroupName = "cgroupName";
    /**
     * Ends in a slash so a directory name appends directly.
     */
    public static final String gsCgroupMemoryFs = "/sys/fs/cgroup/memory/system.slice/";
    public static final String gsEnabled = "1";
    public static final String gsCgroupCollectorTopic = "cgroupCollector";

    // Disk Collector Plugin
    public static final String gsSeparator = "|/";
    public static final String gsDiskCollectorSystemPlugin = "DiskCollectorSystemPlugin";
    public static final String gsLineSeparator = "|//";
    public static final String gsOpenBracket = "[";
    public static final String gsCloseBracket = "]";
    public static final String gsMountInfo = "mountinfo";
    public static final String gsColonSeparator = ":";
    public static final String gsDmDiskConstant = "254";
    public static final String gsSdDiskConstant = "8";
    /**
     * Includes a trailing space, unlike gsCommaStr: joining ["a","b"] with gsComma gives "a, b".
     */
    public static final String gsComma = ", ";
    /**
     * The escaped dot splits on literal dots, so "a.b.c".split(gsPathSeparatorRegEx) gives
     * ["a","b","c"]. A bare "." would match every character and leave an empty array.
     */
    public static final String gsPathSeparatorRegEx = "\\.";
    public static final String gsMaxOpenFiles = "Max_open_files";
    public static final String gsFDSize = "FDSize";
    /**
     * df -i columns are filesystem, inodes, used, free, use% and mount point, so the awk step
     * prints mount point then use%, with a percent sign, per line. The first output line comes
     * from the header: "Mounted IUse%".
     */
    public static final String gsInodeData = "df -ih | awk '{print $6 \" \" $5}'";
    public static final String gsInodeUsage = "inodeusage";
    public static final String gsInodeUsagePercent = "inodeusagepercent";
    public static final String gsPercentage = "%";
    public static final String gsStringSpace = " ";
    public static final String gsSystemFSRoot = "system_/";

    public static final String gsReadTicks = "readticks";
    public static final String gsReadCompleted = "readcompleted";
    public static final String gsWriteTicks = "writeticks";
    public static final String gsWriteCompleted = "writecompleted";
    public static final String gsUnderscore = "_";

    // System Metric Memory
    public static final String gsMemThresholdPercent = "system.mem.threshold.percent";
    public static final String gsMemCutoffPercent = "system.mem.cutoff.percent";
    public static final String gsMemTotal = "MemTotal";
    public static final String gsMemAvailable = "MemAvailable";
    public static final String gsSystemMem = "system_mem";
    /**
     * Prints only the digit runs of the MemTotal line, one per line: "MemTotal: 16303472 kB"
     * becomes "16303472". The unit, kB, is dropped.
     */
    public static final String gsMemTotalCmd = "cat /proc/meminfo | grep MemTotal | grep -Eo '[0-9]*'";


    // System Metric Disk
    public static final String gsSystemDisk = "system_disk";
    public static final int gsSystem_7 = 7;
    /**
     * new DecimalFormat(gsDecimalFormat) prints at most two fraction digits and drops trailing
     * zeros: 7.0 gives "7" and 7.5 gives "7.5", where gsTwoDeciFormat gives "7.00" and "7.50".
     * DecimalFormat rounds HALF_EVEN by default.
     */
    public static final String gsDecimalFormat = "###.##";
    public static final String gsMemFree = "MemFree";
    public static final String gsSwapTotal = "SwapTotal";
    public static final String gsSwapFree = "SwapFree";
    public static final String gsPgMajFault = "pgmajfault";
    public static final String gsMajFault = "majorfault";

    // System Metric Network
    public static final String gsReceiveBytes = "%s.Receive.bytes";
    /**
     * Per-interface keys: String.format(gsReceiveErrs, gsEthernet0) gives "eth0.Receive.errs".
     */
    public static final String gsReceiveErrs = "%s.Receive.errs";
    public static final String gsReceiveDrop = "%s.Receive.drop";
    public static final String gsReceivePackets = "%s.Receive.packets";
    public static final String gsTransmitErrs = "%s.Transmit.errs";
    public static final String gsTransmitDrop = "%s.Transmit.drop";
    public static final String gsTransmitBytes = "%s.Transmit.bytes";
    public static final String gsTransmitPackets = "%s.Transmit.packets";
    public static final String gsPreviousReceiveByte = "ReceiveByte";
    public static final String gsPreviousReceiveErr = "ReceiveError";
    public static final String gsPreviousReceiveDrop = "ReceiveDrop";
    public static final String gsPreviousTransmitErr = "TransmitError";
    public static final String gsPreviousTransmitDrop = "TransmitDrop";
    public static final String gsPreviousTransmitByte = "TransmitByte";
    public static final String gsPreviousNetworkUsage = "NetworkUsage";

    /**
     * When its output goes to a pipe rather than a terminal, ls prints one interface name per
     * line.
     */
    public static final String gsListNetworkInterfaceCmd = "ls /sys/class/net";
    /**
     * String.format(gsNetworkSpeedCmd, gsEthernet0) gives "ethtool eth0 | grep  -i speed", a
     * case-insensitive filter for the speed line.
     */
    public static final String gsNetworkSpeedCmd = "ethtool %s | grep  -i speed";
    /**
     * A boxed Long: == against another Long compares references, while equals or longValue()
     * compares values.
     */
    public static final Long gLongZero  = 0L;

    public static final String gsKbUnit = "kb";
    public static final String gsMbUnit = "mb";
    public static final String gsGbUnit = "gb";
    public static final String gsBUnit = "b";
    public static final String gsEthernet0 = "eth0";
    public static final String gsPythonPath = "python3";
    public static final String gsNetworkScriptPath = "/usr/lib/vmware-observability/scripts/networkScriptExec.sh";
    public static final String gsDiskMetricScriptPath = "/usr/lib/vmware-observability/scripts/diskMetricExec.sh";

}
