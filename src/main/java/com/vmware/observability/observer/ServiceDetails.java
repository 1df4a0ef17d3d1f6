package com.vmware.observability.observer;

import com.vmware.observability.common.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class aggregates service details and has primary mapping from Service Name to
 * other details.
 */
public class ServiceDetails {
    /**
     * -1 means the PID is unknown.
     */
    private int moServicePid;   // PID of the service
    private String moServiceName; // Name of the service

    private Map<String, Integer> moInitialLimitMap; // Initial limit for the service
    private Map<String, Integer> moCurrentLimitMap; // Current limits for the service
    private Map<String, Number> moHistoryMap; // History for the service

    /**
     * Creates service details with an unknown PID
     */
    public ServiceDetails(final String serviceName) {
        this(serviceName, -1);
    }

    public ServiceDetails(final String serviceName, final int servicePid) {
        moServicePid = servicePid;
        moServiceName = serviceName;

        // Every metric in METRICS_LIST starts at -1 in all three maps. The update methods only
        // accept metrics already present, so the set of metrics is fixed here unless a setter
        // replaces a map.
        moHistoryMap = initializeHistory(Constants.METRICS_LIST);
        moCurrentLimitMap = initializeLimits(Constants.METRICS_LIST);
        moInitialLimitMap = initializeLimits(Constants.METRICS_LIST);
    }

    public ServiceDetails(final String serviceName, final Map<String, Integer> initialMetricMap, final Map<String, Integer> currentMetricMap) {
        moServicePid = -1;
        moServiceName = serviceName;

        moHistoryMap = initializeHistory(Constants.METRICS_LIST);
        // Only listed metrics are taken from the given maps; extra keys are ignored and missing
        // ones become -1. New maps are built, so later changes to the caller's maps have no effect
        // here.
        moCurrentLimitMap = initializeLimits(Constants.METRICS_LIST, currentMetricMap);
        moInitialLimitMap = initializeLimits(Constants.METRICS_LIST, initialMetricMap);
    }

    /**
     * Method used to initialize limits for service
     *
     * @param metrics Set of metrics whose limits are to be initialized
     */
    private Map<String, Integer> initializeLimits(final List<String> metrics) {
        Map<String, Integer> metricsMap = new HashMap<>();
        for (String metric : metrics) {
            metricsMap.put(metric, -1);
        }
        return metricsMap;
    }

    /**
     * Method used to initialize limits for service
     *
     * @param metrics   Set of metrics whose limits are to be initialized
     * @param metricsMap Metric-value map to initialize the limits
     */
    private Map<String, Integer> initializeLimits(final List<String> metrics, final Map<String, Integer> metricsMap) {
        Map<String, Integer> initializedMap = new HashMap<>();
        for (String metric : metrics) {
            int value = -1;
            if (metricsMap.containsKey(metric)) {
                // A null value in the given map throws NullPointerException when it is unboxed.
                value = metricsMap.get(metric);
            }
            initializedMap.put(metric, value);
        }
        return initializedMap;
    }

    /**
     * Method used to initialize the history/previous limits for service
     *
     * @param metrics Set of metrics whose limits are to be initialized
     */
    private Map<String, Number> initializeHistory(final List<String> metrics) {
        Map<String, Number> metricsMap = new HashMap<>();
        for (String metric : metrics) {
            // History is typed as Number but starts as the Integer -1.
            metricsMap.put(metric, -1);
        }
        return metricsMap;
    }

    /**
     * Method to update the initial limit of a particular metric
     *
     * @param metric Name of the metric
     * @param limit  New limit
     */
    public boolean updateInitialLimit(final String metric, final Integer limit) {
        Map<String, Integer> limitMap = getMoInitialLimitMap();
        if (limitMap.containsKey(metric)) {
            limitMap.put(metric, limit);
            // Setting the initial limit also sets the current limit to the same value. The result
            // comes from the current map, so it is false if only the current map lacks the metric.
            return updateCurrentLimit(metric, limit);
        } else {
            return false;
        }
    }

    /**
     * Method to update the current limit of a particular metric
     *
     * @param metric Name of the metric
     * @param limit  New limit
     */
    public boolean updateCurrentLimit(final String metric, final Integer limit) {
        Map<String, Integer> metricMap = getMoCurrentLimitMap();
        if (metricMap.containsKey(metric)) {
            metricMap.put(metric, limit);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to update the previous limit of a particular metric
     *
     * @param metric Name of the metric
     * @param limit  New limit
     */
    public boolean updatePreviousLimit(final String metric, final Number limit) {
        Map<String, Number> metricMap = getMoHistoryMap();
        if (metricMap.containsKey(metric)) {
            metricMap.put(metric, limit);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to get the previous limit of a particular metric
     *
     * @param metric Name of the metric
     */
    public Number getPreviousLimit(final String metric) {
        Map<String, Number> previousMap = getMoHistoryMap();

        if (previousMap.containsKey(metric)) {
            return previousMap.get(metric);
        } else {
            // An unknown metric returns -1, the same value as an unset one.
            return -1;
        }
    }

    /**
     * Method to get the initial limit of a particular metric
     *
     * @param metric Name of the metric
     */
    public Integer getInitialLimit(final String metric) {
        Map<String, Integer> limitMap = getMoInitialLimitMap();

        if (limitMap.containsKey(metric)) {
            return limitMap.get(metric);
        } else {
            return -1;
        }
    }

    /**
     * Method to get the current limit of a particular metric
     *
     * @param metric Name of the metric
     */
    public Integer getCurrentLimit(final String metric) {
        Map<String, Integer> limitMap = getMoCurrentLimitMap();
        if (limitMap.containsKey(metric)) {
            return limitMap.get(metric);
        } else {
            return -1;
        }
    }

    public int getMoServicePid() {
        return moServicePid;
    }

    public void setMoServicePid(final int moServicePid) {
        this.moServicePid = moServicePid;
    }

    public String getMoServiceName() {
        return moServiceName;
    }

    public void setMoServiceName(final String moServiceName) {
        this.moServiceName = moServiceName;
    }

    /**
     * Returns the live map, so a change made through it skips the key check in the update methods.
     */
    public Map<String, Integer> getMoInitialLimitMap() {
        return moInitialLimitMap;
    }

    /**
     * Stores the reference without copying. Metrics missing from the new map can no longer be
     * updated.
     */
    public void setMoInitialLimitMap(Map<String, Integer> moInitialLimitMap) {
        this.moInitialLimitMap = moInitialLimitMap;
    }

    public Map<String, Integer> getMoCurrentLimitMap() {
        return moCurrentLimitMap;
    }

    public void setMoCurrentLimitMap(Map<String, Integer> moCurrentLimitMap) {
        this.moCurrentLimitMap = moCurrentLimitMap;
    }

    public Map<String, Number> getMoHistoryMap() {
        return moHistoryMap;
    }

    public void setMoHistoryMap(Map<String, Number> moHistoryMap) {
        this.moHistoryMap = moHistoryMap;
    }
}
