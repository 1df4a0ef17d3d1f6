/*
 * Holds one snapshot of memory and swap figures, set at construction and read through getters.
 * Each of memory and swap has an available count, a total count and a usage value.
 */
package com.vmware.observability.observer.util;

public class MetricMemoryDetails {

    /**
     * The order is available, total, usage for memory, then the same for swap; swapping adjacent
     * long arguments still compiles.
     */
    public MetricMemoryDetails(long memAvailable,
                               long memTotal,
                               double memUsage,
                               long swapAvailable,
                               long swapTotal,
                               double swapUsage) throws Exception {
        this.memAvailable = memAvailable;
        this.memTotal = memTotal;
        this.memUsage = memUsage;
        this.swapAvailable = swapAvailable;
        this.swapTotal = swapTotal;
        this.swapUsage = swapUsage;
    }

    public long getMemTotal() {
        return memTotal;
    }

    public long getMemAvailable() {
        return memAvailable;
    }

    public double getMemUsage() {
        return memUsage;
    }

    public double getSwapUsage() {
        return swapUsage;
    }

    public long getSwapTotal() {
        return swapTotal;
    }

    public long getSwapAvailable() {
        return swapAvailable;
    }

    private long memAvailable, memTotal;
    private double memUsage;
    private long swapAvailable, swapTotal;
    private double swapUsage;
}
