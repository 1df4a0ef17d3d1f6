/*
 * Holds one CPU utilization value, fixed at construction and only read afterward.
 */
package com.vmware.observability.observer;

public class MetricCpuDetails {
	private double cpuUtil;

	public MetricCpuDetails(double cpuUtil) throws Exception {
		this.cpuUtil = cpuUtil;
	}

	public double getCpuUtil() {
		return cpuUtil;
	}
}
