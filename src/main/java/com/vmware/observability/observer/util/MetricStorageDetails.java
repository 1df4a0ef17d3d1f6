/*
 * Holds three storage readings set at construction and read through getters.
 */
package com.vmware.observability.observer.util;

public class MetricStorageDetails {

    public MetricStorageDetails(
        double spaceAvailable,
        double spaceUsed,
        double spaceUsage) throws Exception {
        // getTotalSpace returns the spaceAvailable argument and getUtil returns spaceUsage.
        totalSpace = spaceAvailable;
        usedSpace = spaceUsed;
        util = spaceUsage;
    }

    public double getTotalSpace() {
        return totalSpace;
    }

    public double getUsedSpace() {
        return usedSpace;
    }

    public double getUtil() {
        return util;
    }

    private double totalSpace, usedSpace, util;
}
