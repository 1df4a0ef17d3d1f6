package com.vmware.observability.observer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Constants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.DbConnectorException;
import com.vmware.stellar.db.SqliteConnector;
import com.vmware.stellar.plugin.Daemon;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Observer Subscribe to both Hardening and Collector events.
 * Relies on Collector Events to Generate Health Status
 * Relies on Hardening Events to Update Limits
 */

public class HealthCalculator extends Daemon {

    private static Log mLogger = LogFactory.getLog(HealthCalculator.class.getCanonicalName());

    private long moHealthPublishTimer;                          // Epoch second of the last publish of all services

    private JsonParser moJsonParser;                            // Json parser object
    private Set<String> moAllServices;                          // Services read from the service list
    private Set<String> moDegradingServices;                    // Services having a health of +1 or -1
    private SqliteConnector moDbConnector;                      // Database storing the service limits

    private Map<String, ServiceDetails> moServiceDetailsMap;             // Maps current service name with other details
    private Map<String, ServiceHealthData> moServiceHealthDataMap;        //Maps service name with their health


    public HealthCalculator() {
        super(mLogger);
    }

    /**
     *
     * @param message
     * @return the json object of the message
     */
    private JsonObject getJSONObject(String message) {
        return moJsonParser
                .parse(message)
                .getAsJsonObject();
    }

    /************************************************************
     ** Category - Functions to handle Basic Limit Update Msg  **
     ***********************************************************/
    /**
     * Handling the Event Bus Messages from Hardening
     *
     * @param message Message retrieved from EventBus
     */
    private void processHardeningMessage(String message) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format(MessageConstants.gsProcessingEBmessage, message));
        }
        if (message == null) {
            mLogger.warn(MessageConstants.gsObsErrorMessageNull);
            return;
        }

        JsonObject jsonMessage = getJSONObject(message);
        try {
            updateServiceLimits(jsonMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * gets the service details and based on the value received from hardening updates the service details
     * @param jsonMessage
     */
    private void updateServiceLimits(JsonObject jsonMessage) {

        // Each top-level key is taken as a service name whose value must be an object holding
        // "metricType" and "newAllocation". Both are read before the known-service check, so a
        // missing field throws even for an unknown service; processHardeningMessage catches that
        // and prints it.
        for (Map.Entry<String, JsonElement> entry : jsonMessage.entrySet()) {
            String serviceName = entry.getKey();
            JsonObject serviceInfo = entry.getValue().getAsJsonObject();

            String metricType = serviceInfo.get("metricType").getAsString();
            Integer newLimits = serviceInfo.get("newAllocation").getAsInt();

            if (!moServiceDetailsMap.containsKey(serviceName)) {
                continue;
            }
            if (!Constants.METRICS_LIST.contains(metricType)) {
                continue;
            }

            ServiceDetails serviceDetails = moServiceDetailsMap.get(serviceName);
            int currLimit = serviceDetails.getCurrentLimit(metricType);

            // Integer newLimits is unboxed here, so the comparison is by value.
            if (currLimit == newLimits)
                continue;  // Nothing to do as both values are same
            String updateLimitQuery = String.format("UPDATE OBSERVER_LIMIT SET %s = ? WHERE _serviceName = ?",
                    getCurrentLimitColumn(metricType));

            // The in-memory limit changes before the database write, and it stays changed if the
            // write below fails; that failure is only logged.
            serviceDetails.updateCurrentLimit(metricType, newLimits);
            try {
                moDbConnector.execute(updateLimitQuery, newLimits, serviceName);
            } catch (SQLException | DbConnectorException e) {
                mLogger.error(String.format(
                        com.vmware.stellar.common.MessageConstants.gsSqlException,
                        updateLimitQuery));
            }
            mLogger.info(String.format(MessageConstants.gsMetricLimitUpdate,
                    serviceName,
                    metricType, currLimit, newLimits));
        }
    }

    /**
     * Maps a metric type to its current limit column in OBSERVER_LIMIT
     * @param metricType
     * @return the column name
     */
    private String getCurrentLimitColumn(String metricType) {
        switch (metricType) {
            case Constants.gsCpu:
                return Constants.gsColCurrCPULimit;
            case Constants.gsDisk:
                return Constants.gsColCurrDISKLimit;
            case Constants.gsNetwork:
                return Constants.gsColCurrNWLimit;
            default:
                return Constants.gsColCurrRAMLimit;
        }
    }

    /***********************************************************
     ** Category - Functions to handle Health Calculation Msg **
     ***********************************************************/

    /**
     * Processing of the collector events
     *
     * @param message message published by collector
     */
    private void processCollectorData(String message) {
        if (message == null) {
            mLogger.warn(MessageConstants.gsObsErrorMessageNull);
            return;
        }
        JsonObject jsonMessage = getJSONObject(message);
        try {
            buildServiceHealth(jsonMessage);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Build health of services from the collector metrics and update their list
     * Note: At Any time, the list will have latest health of each service
     *
     * @param jsonMessage
     * @throws Exception
     */
    private void buildServiceHealth(JsonObject jsonMessage) throws Exception{
        long prevTotalDiskIO;
        long currentTotalDiskIO;
        String metricType;
        long total_time;
        long systemTime;
        int currentMemoryLimit;
        long currentResidentMemory;
        // Entries are handled in message order. An entry with a missing or unsupported
        // metricType is skipped, and later entries in the same message are still handled.
        for (Map.Entry<String, JsonElement> entry : jsonMessage.entrySet()) {
            String serviceName = entry.getKey();
            if (serviceName == null) {
                mLogger.error(MessageConstants.gsErrServiceName);
                throw (new Exception(MessageConstants.gsErrServiceName));
            }
            JsonObject serviceInfo = entry.getValue().getAsJsonObject();

            JsonElement metricJsonElement = serviceInfo.get("metricType");
            if (metricJsonElement == null) {
                mLogger.info(MessageConstants.gsErrNoMetricType);
                continue;
            }
            metricType = metricJsonElement.getAsString();
            if (metricType == null) {
                mLogger.error(MessageConstants.gsErrMetricType);
                throw (new Exception(MessageConstants.gsErrMetricType));
            }

            if (!moServiceDetailsMap.containsKey(serviceName)) {
                mLogger.warn(String.format(MessageConstants.gsUnknownService, serviceName));
                continue;
            }

            ServiceDetails serviceDetails = moServiceDetailsMap.get(serviceName);
            ServiceHealthData serviceHealthData = moServiceHealthDataMap.get(serviceName);
            // The first collector reading for a service with no stored health object creates one,
            // seeded with the pid known so far.
            if(serviceHealthData == null) {
                serviceHealthData = new ServiceHealthData(serviceName, serviceDetails.getMoServicePid());
            }
            switch (metricType) {
                case "ram":
                    // "resident" is a page count; calculateMemoryHealth converts it to MB.
                    currentResidentMemory = Long.parseLong(serviceInfo.get("resident").getAsString());     // in pages
                    currentMemoryLimit = serviceDetails.getCurrentLimit("ram");

                    serviceHealthData.setServiceRamHealth(calculateMemoryHealth(currentResidentMemory,
                            currentMemoryLimit,
                            serviceDetails.getMoServiceName()));
                    break;

                case "disk":
                    // The previous disk reading is kept as the "disk" previous limit; -1 means no
                    // reading yet, which calculateDiskHealth reports as -999.
                    prevTotalDiskIO = serviceDetails.getPreviousLimit("disk").longValue();
                    long write_bytes = Long.parseLong(serviceInfo.get("write_bytes").getAsString());
                    long read_bytes = Long.parseLong(serviceInfo.get("read_bytes").getAsString());
                    currentTotalDiskIO = write_bytes + read_bytes;

                    serviceHealthData.setServiceDiskHealth(calculateDiskHealth(prevTotalDiskIO,
                            currentTotalDiskIO,
                            Constants.gIntDiskLimit,
                            serviceDetails.getMoServiceName()));

                    // Store this reading only after health is computed, so the next message is
                    // compared against this one rather than against itself.
                    serviceDetails.updatePreviousLimit("disk", currentTotalDiskIO);

                    break;

                case "cpu":
                    // utime and stime are summed as CPU time in clock ticks; starttime is the
                    // process start in clock ticks since boot.
                    total_time = Long.parseLong(serviceInfo.get("utime").getAsString()) + Long.parseLong(serviceInfo.get("stime").getAsString());
                    systemTime = Long.parseLong(serviceInfo.get("starttime").getAsString());

                    serviceHealthData.setServiceCpuHealth(calculateCPUHealth(total_time,
                            systemTime,
                            serviceDetails.getCurrentLimit("cpu"),
                            serviceDetails.getMoServiceName(),
                            serviceDetails));

                    break;

                case "network":
                    serviceHealthData.setServiceNetworkHealth(calculateNetworkHealth());
                    break;

                default:
                    mLogger.warn(String.format(MessageConstants.gsUnsupportedMetric, metricType));
                    continue;
            }

            // The pid is read after the metric switch, so a message without "pid" throws here
            // after the health value has been set on the object.
            int servicePid = serviceInfo.get("pid").getAsInt();

            if ((serviceDetails.getMoServicePid() == -1) ||
                    (serviceDetails.getMoServicePid() != servicePid)) {
                serviceDetails.setMoServicePid(servicePid);
                serviceHealthData.setPid(servicePid);
                moServiceDetailsMap.put(serviceName, serviceDetails);
            }

            // The map must be updated before maintainDegradingServices, so every name in
            // moDegradingServices has an entry that publishHealthDataOfDegradingServices can find.
            moServiceHealthDataMap.put(serviceName, serviceHealthData);

            maintainDegradingServices(serviceHealthData);
        }
    }

    /**
     * updating the list by adding or removing the services based on their health
     *
     * @param serviceHealthData the current health of service
     */
    private void maintainDegradingServices(ServiceHealthData serviceHealthData){
        if(isServiceHealthCritical(serviceHealthData)){
            if(!moDegradingServices.contains(serviceHealthData.getServiceName())){
                moDegradingServices.add(serviceHealthData.getServiceName());
            }
        }else{
            if(moDegradingServices.contains(serviceHealthData.getServiceName())){
                moDegradingServices.remove(serviceHealthData.getServiceName());
            }
        }
    }

    /**
     * the service is considered critical when one of its health value is +1 or -1
     *
     * @param serviceHealthData the current health of service
     * @return true or false
     */
    private boolean isServiceHealthCritical(ServiceHealthData serviceHealthData){
        // Only exactly +1 or -1 count. The -999 "no previous reading" value and 0 never mark a
        // service as critical.
        if(Math.abs(serviceHealthData.getServiceCpuHealth()) == 1 ||
                Math.abs(serviceHealthData.getServiceDiskHealth()) == 1 ||
                Math.abs(serviceHealthData.getServiceRamHealth()) == 1 ||
                Math.abs(serviceHealthData.getServiceNetworkHealth()) == 1){
            return true;
        }
        return false;
    }
    /**
     *Calculate memory health by comparing the usage with a threshold derived from the limit
     *
     * @param currentRamUsageInPages resident
     * @param currentMemoryLimit current memory limit of the service
     * @param serviceName the service considered
     * @return integer
     */
    private int calculateMemoryHealth(long currentRamUsageInPages,
                                      long currentMemoryLimit,
                                      String serviceName) {
        // pages * 4 / 1024 is evaluated in long arithmetic before widening, so the result is
        // truncated. For example, 2600 pages gives 10400 / 1024 = 10, not 10.16. The factor of 4
        // treats a page as 4 KiB.
        double currentRamUsageInMbs = (currentRamUsageInPages * 4) / 1024;
        // The threshold is 80% of the limit; a limit of 512 gives 409.6. A limit of zero or below gives
        // threshold 0, so any usage of at least 1 MB marks the service as critical.
        double currentRamThreshold = (currentMemoryLimit > 0) ? (float) currentMemoryLimit * 0.8f : 0;

        int ramhealth = 0;
        // Memory health is only ever 0 or 1; no -1 is produced for low usage.
        if (currentRamUsageInMbs > currentRamThreshold) {
            ramhealth = 1;
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format(MessageConstants.gsRamHealthCalculationDtls,
                    serviceName,
                    currentRamUsageInMbs,
                    currentRamThreshold,
                    ramhealth));
        }
        return ramhealth;
    }

    /**
     *
     * @return always 0
     */
    private int calculateNetworkHealth() {
        int networkhealth = 0;
        return networkhealth;
    }

    /**
     *Calculate the disk health by getting the previous io and comparing it with current io
     *
     * @param prevTotalDiskIO
     * @param currentTotalDiskIO
     * @param diskHealthLimit the static limit currently set
     * @param serviceName
     * @return integer
     */
    private int calculateDiskHealth(long prevTotalDiskIO,
                                    long currentTotalDiskIO,
                                    int diskHealthLimit,
                                    String serviceName) {
        // prevTotalDiskIO == -1 means there is no previous reading yet
        if (prevTotalDiskIO == -1) {
            // -999 is the "no baseline" result. isServiceHealthCritical ignores it because its
            // absolute value is not 1.
            return -999;
        }
        int diskHealth = 0;
        // prev 1000 and current 6000 give a diff of 5000. A counter that went backwards gives a
        // negative diff and therefore health 0.
        long diskIoDiff = currentTotalDiskIO - prevTotalDiskIO;

        // Only growth above the limit is flagged; disk health is never -1.
        if (diskIoDiff > diskHealthLimit) {
            diskHealth = 1;
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format(MessageConstants.gsDiskHealthCalculationDtls,
                    serviceName,
                    currentTotalDiskIO,
                    prevTotalDiskIO,
                    diskIoDiff,
                    diskHealth));
        }
        return diskHealth;
    }

    /**
     *Calculate the cpu health by getting the previous usage and comparing it with current usage
     *
     * @param total_cpu_time
     * @param systemTime
     * @param currentCpuLimit
     * @param serviceName
     * @param serviceDetails
     * @return integer
     */
    private int calculateCPUHealth(long total_cpu_time,
                                   long systemTime,
                                   Integer currentCpuLimit,
                                   String serviceName,
                                   ServiceDetails serviceDetails) {

        // Read previous cpu usage
        float previousCpuUsage = serviceDetails.getPreviousLimit("cpu").floatValue();
        String uptime = null;
        try {
            uptime = ObserverUtils.readFileToString("/proc/uptime");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String list[] = uptime.split("\\s+");

        // Seconds the process has been alive: uptime minus start time. With an uptime of 1000.0
        // and a start of 50000 ticks at 100 ticks per second, that is 1000 - 500 = 500.
        float seconds = Float.parseFloat(list[0]) - (systemTime / Constants.gfClockTicks);

        // This is the average CPU percentage over the process lifetime, not over the last
        // interval. At 100 ticks per second, 2500 ticks over 500 s gives 100 * (25 / 500) = 5.0.
        float cpu_usage =  100 * ((total_cpu_time / Constants.gfClockTicks) / seconds);

        // The new usage is stored before the -1 check, so the first reading becomes the baseline
        // even though it returns -999.
        serviceDetails.updatePreviousLimit("cpu", cpu_usage);

        if (previousCpuUsage == -1.0f) {
            return -999;
        }

        int cpuHealth = 0;
        float diffInUsage = cpu_usage - previousCpuUsage;
        // A change larger than gfCpuLimit in either direction gives +1 or -1. currentCpuLimit
        // plays no part in this and is only logged.
        if (diffInUsage > Constants.gfCpuLimit) {
            cpuHealth = 1;
        } else if (diffInUsage < (Constants.gfCpuLimit * -1.0f)) {
            cpuHealth = -1;
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format(MessageConstants.gsCpuHealthCalculationDtls,
                    serviceName,
                    list[0],
                    systemTime,
                    total_cpu_time,
                    currentCpuLimit,
                    cpu_usage,
                    previousCpuUsage,
                    diffInUsage,
                    cpuHealth));
        }
        return cpuHealth;
    }

    /**********************************************************
     **   Category - Health Computation Thread Related Fun   **
     *********************************************************/

    /**
     * Function publishes the health of all services with a known pid to EventBus
     */
    private void publishHealthDataOfAllServices() {

        // Entries whose pid is still -1 are left out. A pid is set on the health data when
        // collector data arrives in buildServiceHealth.
        Map<String, ServiceHealthData> dataToPublish = moServiceHealthDataMap
                .entrySet()
                .stream()
                .filter(map -> (map.getValue().getPid() != -1))
                .collect(Collectors.toMap(map -> map.getKey(), map -> map.getValue()));

        // Nothing is posted when no service has a pid yet.
        if (dataToPublish.size() > 0) {
            String messageData = new Gson()
                    .toJson(dataToPublish);

            publishHealthOnEventBus("observer_plugin", "observer", messageData);
        }
    }

    /**
     * Function publishes only the degrading services to EventBus
     */
    private void publishHealthDataOfDegradingServices() {

        // The result is not checked for emptiness here; execute() calls this only when
        // moDegradingServices is non-empty.
        Map<String, ServiceHealthData> dataToPublish = moServiceHealthDataMap
                .entrySet()
                .stream()
                .filter(map -> moDegradingServices.contains(map.getKey()))
                .collect(Collectors.toMap(map -> map.getKey(), map -> map.getValue()));

        String messageData = new Gson()
                .toJson(dataToPublish);
        publishHealthOnEventBus("observer_plugin", "observer", messageData);

    }

    /**
     * Function to publish Observer Message to the EventBus
     *
     * @param pluginName    Name of the plugin
     * @param topicName     Topic Name to publish the message
     * @param msgToPublish Message to be published on EventBus
     */
    private void publishHealthOnEventBus(final String pluginName, final String topicName, final String msgToPublish) {
        // Double-brace initialisation creates an anonymous subclass of Message, and the setters
        // run in its instance initializer.
        Message message = new Message() {{
            setProducer(pluginName);
            setTopics(topicName);
            setMessage(msgToPublish);
        }};
        mLogger.debug(String.format(MessageConstants.gsObsEventbusMsg,
                message.getProducer(),
                message.getTopic(),
                message.getMessage()));
        postMessage(message);
    }

    /************************************************************
     **                Framework Related Functions             **
     ***********************************************************/

    /**
     * Initialize Service objects for every service in the given list
     *
     * @param serviceList List of the services
     * @return True, if successful
     * False, if any issue encountered
     */
    private boolean initializeServiceLimits(Set<String> serviceList) {
        String serviceName;
        Map<String, Integer> cpuSharesMap = ObserverUtils.getServiceCpuSharesMap();
        Iterator<String> iterator = serviceList.iterator();

        while (iterator.hasNext()) {
            serviceName = iterator.next();
            try {
                int initRamLimit = -1;
                int initCpuLimit = -1;
                int initDiskLimit = -1;
                int initNwLimit = -1;
                int curRamLimit = -1;
                int curCpuLimit = -1;
                int curDiskLimit = -1;
                int curNwLimit = -1;

                // No row means the limits stay -1, and a row holding only the name is inserted, so
                // the UPDATE at the end always has a row to change.
                ResultSet resultSet = moDbConnector.query("SELECT _servicename,        _initialMemoryLimit, _initialCPULimit,    _initialDISKLimit,   _initialNWLimit,      _currentMemoryLimit, _currentCPULimit,    _currentDISKLimit,   _currentNWLimit      FROM OBSERVER_LIMIT  WHERE _servicename = ?",
                        serviceName);
                if (resultSet.next()) {
                    initRamLimit = resultSet.getInt("_initialMemoryLimit");
                    initCpuLimit = resultSet.getInt("_initialCPULimit");
                    initDiskLimit = resultSet.getInt("_initialDISKLimit");
                    initNwLimit = resultSet.getInt("_initialNWLimit");

                    curRamLimit = resultSet.getInt("_currentMemoryLimit");
                    curCpuLimit = resultSet.getInt("_currentCPULimit");
                    curDiskLimit = resultSet.getInt("_currentDISKLimit");
                    curNwLimit = resultSet.getInt("_currentNWLimit");
                } else {
                    moDbConnector.execute("INSERT INTO OBSERVER_LIMIT (_servicename) VALUES (?)", serviceName);
                }

                // The memory limit from ObserverUtils replaces the stored initial value when it
                // differs, and resets the current limit with it. A limit changed by hardening
                // therefore survives a restart only while the initial value is unchanged.
                Integer initialMemory = ObserverUtils.getInitialMemLimits(serviceName);

                if (initialMemory != initRamLimit) {
                    initRamLimit = initialMemory;
                    curRamLimit = initialMemory;
                }
                // The CPU limit is overridden only for services present in the cpu shares map.
                // Disk and network keep their stored values, or -1 for a new row.
                Integer initialCpuShare = cpuSharesMap.get(serviceName);
                if (initialCpuShare != null) {
                    if (initialCpuShare != initCpuLimit) {
                        initCpuLimit = initialCpuShare;
                        curCpuLimit = initialCpuShare;
                    }
                }

                Map<String, Integer> initialMetricMap = buildMetricMap(initRamLimit, initCpuLimit, initDiskLimit,
                        initNwLimit);
                Map<String, Integer> currentMetricMap = buildMetricMap(curRamLimit, curCpuLimit, curDiskLimit,
                        curNwLimit);

                ServiceDetails serviceDetails = new ServiceDetails(serviceName,
                        initialMetricMap,
                        currentMetricMap);

                moServiceDetailsMap.put(serviceName, serviceDetails);
                // Any earlier health entry is replaced by a fresh one for this service.
                moServiceHealthDataMap.put(serviceName, new ServiceHealthData(serviceName));

                // Writes the merged initial and current limits back, so the database matches
                // moServiceDetailsMap.
                moDbConnector.execute("UPDATE OBSERVER_LIMIT SET  _initialMemoryLimit = ?,  _initialCPULimit    = ?,  _initialDISKLimit   = ?,  _initialNWLimit     = ?,  _currentMemoryLimit = ?,  _currentCPULimit    = ?,  _currentDISKLimit   = ?,  _currentNWLimit     = ?   WHERE _serviceName  = ?  ",
                        initRamLimit,
                        initCpuLimit,
                        initDiskLimit,
                        initNwLimit,
                        curRamLimit,
                        curCpuLimit,
                        curDiskLimit,
                        curNwLimit,
                        serviceName);

                mLogger.info(String.format(MessageConstants.gsObserverServiceInitDtls,
                        serviceName,
                        initRamLimit,
                        initCpuLimit,
                        initDiskLimit));
            } catch (IOException | SQLException | DbConnectorException e) {
                mLogger.error(String.format(MessageConstants.gsObsErrorMemoryLimit, serviceName), e);
                // The first failure stops the loop. Services later in the set are not initialized,
                // and onStart returns false.
                return false;
            }
        }

        cpuSharesMap = null;
        return true;
    }

    /**
     * Constructing a map service policies from various metric limits
     *
     * @param ramLimit  RAM Limit
     * @param cpuLimit  CPU Limit
     * @param diskLimit DISK Limit
     * @param nwLimit   Network Limit
     * @return Map of service metrics and their limits
     */
    private Map<String, Integer> buildMetricMap(int ramLimit,
                                                int cpuLimit,
                                                int diskLimit,
                                                int nwLimit) {
        Map<String, Integer> metricMap = new HashMap<>();
        metricMap.put("ram", ramLimit);
        metricMap.put("cpu", cpuLimit);
        metricMap.put("disk", diskLimit);
        metricMap.put("network", nwLimit);

        return metricMap;
    }

    /**
     * Initialize all member variables - JSON parser, data structures for storing info of services and
     * health of services
     *
     * @throws SQLException         When SQLite Constructor Fails
     * @throws DbConnectorException When SQLite Constructor Fails
     */
    private void initMemberObjects() throws SQLException, DbConnectorException {
        moJsonParser = new JsonParser();
        moServiceDetailsMap = new HashMap<>();
        moServiceHealthDataMap = new HashMap<>();
        moDegradingServices = new HashSet<>();
        // Starting the timer now means the first full publish happens at least 5 seconds after
        // start.
        moHealthPublishTimer = Instant
                .now()
                .getEpochSecond();
        try {
            moDbConnector = new SqliteConnector("/storage/db/observer.db");
        } catch (SQLException | DbConnectorException e) {
            mLogger.error(
                    com.vmware.stellar.common.MessageConstants.gsDbConnectionFailed,
                    e);
            throw e;
        }
    }

    @Override
    public boolean onStart() throws Exception {

        mLogger.info(MessageConstants.gsObserverStarting);

        // Must run first: initializeServiceLimits needs the database connector and the maps
        // created here.
        initMemberObjects();
        try {
            moAllServices = ObserverUtils.getServiceList();
        } catch (IOException e) {
            mLogger.error(String.format(MessageConstants.gsObsErrorGettingSvcs,
                    "/usr/lib/vmware-visl-integration/config/services.json"),
                    e);
            return false;
        }

        if (!initializeServiceLimits(moAllServices)) {
            return false;
        }
        mLogger.info(String.format(MessageConstants.gsObsSvcsDetected, moServiceDetailsMap.size()));
        mLogger.info(MessageConstants.gsObserverStarted);
        return true;
    }

    @Override
    protected void execute(Message message) throws Exception {
        if (message == null || message.getTopic() == null) {
            mLogger.error(MessageConstants.gsObsErrorMessageNull);
            return;
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(String.format(MessageConstants.gsObsMessageDtls, message.getTopic()));
        }
        switch (message.getTopic()) {

            case "collector":
                processCollectorData(message.getMessage());
                break;

            case "hardening":
                processHardeningMessage(message.getMessage());
                break;

            default:
                // Other Messages are Ignored
                break;
        }
    }

    @Override
    protected void execute() throws Exception {
        long currentEpocTime = Instant.now().getEpochSecond();
        // A full publish happens every 5 seconds or more and resets the timer. Between more than 1
        // and under 5 seconds, degrading services are posted on every call, because that branch
        // does not reset the timer.
        if (currentEpocTime - moHealthPublishTimer >= 5L) {
            publishHealthDataOfAllServices();
            moHealthPublishTimer = Instant
                    .now()
                    .getEpochSecond();
        } else if (moDegradingServices.size() > 0 &&
                currentEpocTime - moHealthPublishTimer > 1L) {
            publishHealthDataOfDegradingServices();
        }
    }


    @Override
    public void onStop() throws Exception {
        if (moDbConnector != null) {
            moDbConnector.close();
        }
    }

    @Override
    public void deflate() throws Exception {

    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    @Override
    public void cleanup() {

    }
}
