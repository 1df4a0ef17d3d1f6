/*
 * Holds one network snapshot of eight readings, set at construction and read through getters. Four
 * readings are for receive and four for transmit: errors, drops, packet rate and activity.
 */
package com.vmware.observability.observer.util;

public class MetricNetworkDetails {

    /**
     * Receive values come first and transmit values second, each in error, drop, rate, activity
     * order; all are doubles, so a swapped argument is not caught by the compiler.
     */
    public MetricNetworkDetails(
        double rxError,
        double rxDrop,
        double rxPackRate,
        double rxActivity,
        double txError,
        double txDrop,
        double txPackRate,
        double txActivity) throws Exception {
        this.rxError = rxError;
        this.rxDrop = rxDrop;
        this.rxPacketRate = rxPackRate;
        this.rxActivity = rxActivity;

        this.txError = txError;
        this.txDrop = txDrop;
        this.txPacketRate = txPackRate;
        this.txActivity = txActivity;
    }

    public double getRxError() {
        return rxError;
    }

    public double getRxDrop() {
        return rxDrop;
    }

    public double getRxPacketRate() {
        return rxPacketRate;
    }

    public double getRxActivity() {
        return rxActivity;
    }

    public double getTxError() {
        return txError;
    }

    public double getTxDrop() {
        return txDrop;
    }

    public double getTxPacketRate() {
        return txPacketRate;
    }

    public double getTxActivity() {
        return txActivity;
    }

    private double rxError, rxDrop, rxPacketRate, rxActivity;
    private double txError, txDrop, txPacketRate, txActivity;
}
