/*
 * Holds one CPU utilisation value, set at construction and read through its getter.
 */
package com.vmware.observability.observer.util;

public class MetricCpuDetails {

    public MetricCpuDetails(double cpu) throws Exception {
        cpuUtil = cpu;
    }

    public double getCpuUtil() {
        return cpuUtil;
    }

    private double cpuUtil;
}
