/*
 * A serializable record of one service's health at a point in time: name, pid, four health scores
 * and the time of the last update. The @Expose marks matter to a Gson built with
 * excludeFieldsWithoutExposeAnnotation; a plain Gson serializes all non-transient fields anyway.
 * Each of the four health setters stamps epoch in milliseconds and timeStamp as an ISO-8601 string
 * with the current time, so both reflect the latest health update. Both constructors start all
 * four health scores at -999.
 */
package com.vmware.observability.observer;

import com.google.gson.annotations.Expose;

import java.time.Instant;

public class ServiceHealthData {

    @Expose
    public String timeStamp;

    @Expose
    private String serviceName;

    @Expose
    private int pid;

    @Expose
    private int serviceRamHealth;

    @Expose
    private int serviceCpuHealth;

    @Expose
    private int serviceDiskHealth;

    @Expose
    private int serviceNetworkHealth;

    /**
     * Holds epoch milliseconds when set by the health setters, but setEpochTime stores whatever
     * value it is given.
     */
    @Expose
    public long epoch;

    /**
     * This final field is serialized with the other exposed fields, so every instance carries the
     * same metricType.
     */
    @Expose
    public final String metricType = "health";

    public ServiceHealthData(final String serviceName) {
        this.serviceName = serviceName;
        // A pid of -1 is used when no pid is supplied.
        this.pid = -1;
        this.serviceNetworkHealth = -999;
        this.serviceRamHealth = -999;
        this.serviceDiskHealth = -999;
        this.serviceCpuHealth = -999;
    }

    /**
     * Overloaded constructor for ServiceHealthData object
     * @param serviceName name of the service
     * @param pid process ID
     */
    public ServiceHealthData(final String serviceName, final int pid) {
        this.serviceName = serviceName;
        this.pid = pid;
        this.serviceNetworkHealth = -999;
        this.serviceRamHealth = -999;
        this.serviceDiskHealth = -999;
        this.serviceCpuHealth = -999;
    }
    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }


    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getServiceRamHealth() {
        return serviceRamHealth;
    }

    public void setServiceRamHealth(int serviceRamHealth) {
        this.serviceRamHealth = serviceRamHealth;
        // Instant.now() is called separately for each field, so epoch and timeStamp can differ by
        // a tiny amount.
        this.epoch = Instant.now().toEpochMilli();
        this.timeStamp = Instant.now().toString();
    }

    public int getServiceCpuHealth() {
        return serviceCpuHealth;
    }

    public void setServiceCpuHealth(int serviceCpuHealth) {
        this.serviceCpuHealth = serviceCpuHealth;
        this.epoch = Instant.now().toEpochMilli();
        this.timeStamp = Instant.now().toString();
    }

    public int getServiceDiskHealth() {
        return serviceDiskHealth;
    }

    public void setServiceDiskHealth(int serviceDiskHealth) {
        this.serviceDiskHealth = serviceDiskHealth;
        this.epoch = Instant.now().toEpochMilli();
        this.timeStamp = Instant.now().toString();
    }

    public int getServiceNetworkHealth() {
        return serviceNetworkHealth;
    }

    public void setServiceNetworkHealth(int serviceNetworkHealth) {
        this.serviceNetworkHealth = serviceNetworkHealth;
        this.epoch = Instant.now().toEpochMilli();
        this.timeStamp = Instant.now().toString();
    }

    public long getEpochTime() {
        return epoch;
    }

    /**
     * Only epoch changes here; timeStamp keeps the value from the last health setter, or null if
     * none has run.
     */
    public void setEpochTime(final long epochTime) {
        this.epoch = epochTime;
    }

    @Override
    public String toString() {
        // The epoch field appears under the label epochTime, and metricType is left out of this
        // text.
        return "ServiceHealthData{" +
                "timeStamp='" + timeStamp + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", pid=" + pid +
                ", serviceRamHealth=" + serviceRamHealth +
                ", serviceCpuHealth=" + serviceCpuHealth +
                ", serviceDiskHealth=" + serviceDiskHealth +
                ", serviceNetworkHealth=" + serviceNetworkHealth +
                ", epochTime=" + epoch +
                '}';
    }
}
