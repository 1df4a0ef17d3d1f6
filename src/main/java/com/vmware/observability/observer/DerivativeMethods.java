/*
 * Turns raw metric samples held in Gson JsonObjects into derived values such as rates, percentages
 * and megabytes. Every public method except init shares the (service, message, attribute)
 * signature. init must run first, because it reads the page size, clock ticks, core count and
 * interface list that the memory, CPU, page-fault and network methods depend on. Rate methods keep
 * the previous sample in static maps or pairs, keyed by service or by fixed names, and replace it
 * on each call, so results depend on call order; with no previous sample they return 0.0 or a
 * ratio of cumulative totals.
 */
package com.vmware.observability.observer;

import com.google.gson.JsonObject;
import com.vmware.observability.common.Constants;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.Pair;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Different derivative methods to produce derived values for different pre defined metrics

public class DerivativeMethods {

    /**
     * Last summed CPU tick count per service name, used as the baseline for the next
     * getCpuUtilization call.
     */
    private static HashMap<String, Long> mhLastCpuUsage = new HashMap<>();
    /**
     * Epoch (key) and major-fault count (value) of the last system sample; it stays null until
     * deriveSystemPageFaults first runs.
     */
    private static Pair<Long, Long> moSystemFaultsPair = null;
    private static HashMap<String, Pair<Long, Long>> mhServiceFaultsPair = new HashMap<>();
    private static int miClockRate;
    private static int miCpuCores;
    private static Log moLogger = LogFactory.getLog(DerivativeMethods.class);
    private static SubProcess moSubProcess = new SubProcess();
    private static double mdPageSizeInMB;
    private static double mdPageSizeInKB;
    private static String[] msNetworkInterfaceNameList;
    /**
     * Baselines shared by the network methods under fixed names; each method reads and writes only
     * its own keys.
     */
    private static HashMap<String, Long> mhmNetworkPreviousValue = new HashMap<>();
    /**
     * Holds six JSON keys per interface in a fixed order: receive bytes, errs and drop at indexes
     * 0 to 2, then transmit bytes, errs and drop at 3 to 5. The network methods look them up by
     * these indexes.
     */
    private static HashMap<String, ArrayList<String>> mhmNetworkDetails = new HashMap<>();
    /**
     * Replaced in getNetworkDetails by the eth0 entry, which is null when no interface is named
     * eth0.
     */
    private static ArrayList<String> malEthernetDetails = new ArrayList<>(6);

    /**
     * Initialize the static variables
     */
    public static void init() throws Exception {
        double pageSizeInBytes = Double.parseDouble(moSubProcess.execute(new String[]{"/bin/bash", "-c", "getconf PAGE_SIZE"}).trim());
        // The page size in bytes converts to MB and KB once; for example, 4096 bytes gives
        // 0.00390625 MB and 4.0 KB.
        mdPageSizeInMB = pageSizeInBytes / 1048576.0;
        mdPageSizeInKB = pageSizeInBytes / 1024.0;
        moLogger.info(String.format(LogMessageConstants.gsPageSizeLog, pageSizeInBytes, mdPageSizeInMB));

        // Ticks per second, used as part of the CPU-utilization divisor.
        miClockRate = Integer.parseInt(moSubProcess.execute(new String[]{"/bin/bash", "-c", "getconf CLK_TCK"}).trim());
        miCpuCores = Runtime.getRuntime().availableProcessors();
        moLogger.info(String.format(LogMessageConstants.gsCpuLog, miClockRate, miCpuCores));
        getNetworkDetails();
    }

    /**
     * Get list of network device names and coresponding metric details
     */
    private static void getNetworkDetails() throws InterruptedException, IOException, SubProcessException {

        // One interface name per output line, so "eth0\nlo" gives two entries, and each gets its
        // six keys below.
        msNetworkInterfaceNameList = moSubProcess.execute(new String[]{"/bin/bash", "-c", "ls /sys/class/net"}).trim()
                .split("\n");

        for (String lsInterface : msNetworkInterfaceNameList) {
            ArrayList<String> lhNetworkDetails = new ArrayList<>(6);
            lhNetworkDetails.add(String.format("%s.Receive.bytes", lsInterface));
            lhNetworkDetails.add(String.format("%s.Receive.errs", lsInterface));
            lhNetworkDetails.add(String.format("%s.Receive.drop", lsInterface));
            lhNetworkDetails.add(String.format("%s.Transmit.bytes", lsInterface));
            lhNetworkDetails.add(String.format("%s.Transmit.errs", lsInterface));
            lhNetworkDetails.add(String.format("%s.Transmit.drop", lsInterface));
            mhmNetworkDetails.put(lsInterface, lhNetworkDetails);
        }

        malEthernetDetails = mhmNetworkDetails.get("eth0");
    }

    /**
     * Formulate system level memory usage
     */
    public static double deriveSystemMemUsage(String lsService, JsonObject joMessage, String lsAttribute){
        // Memory in use is MemTotal minus MemAvailable, in whatever unit the message carries.
        return joMessage.get("MemTotal").getAsDouble() - joMessage.get("MemAvailable").getAsDouble();
    }

    /**
     * Formulate system level network receive error rate
     */
    public static double deriveSystemNetworkReceiveErrorRate(String lsService, JsonObject joMessage, String lsAttribute) {
        Long liTotalReceive = Constants.gLongZero;
        Long liTotalErrors = Constants.gLongZero;
        // Sums across every interface found by init. The message must hold all of their keys,
        // because Gson's get returns null for a missing member and getAsLong then throws.
        for (String lsInterface : msNetworkInterfaceNameList) {
            liTotalReceive = liTotalReceive + joMessage.get(mhmNetworkDetails.get(lsInterface).get(0)).getAsLong();
            liTotalErrors = liTotalErrors + joMessage.get(mhmNetworkDetails.get(lsInterface).get(1)).getAsLong();
        }

        // "ReceiveByte" is this method's own byte baseline and each call overwrites it. On the
        // very first call, the rate is cumulative errors over cumulative bytes.
        if(!mhmNetworkPreviousValue.containsKey("ReceiveByte")) {
            mhmNetworkPreviousValue.put("ReceiveByte", liTotalReceive);
            if (!mhmNetworkPreviousValue.containsKey("ReceiveError")) {
                mhmNetworkPreviousValue.put("ReceiveError", liTotalErrors);
                return ((double) liTotalErrors / liTotalReceive * 100.0);
            }
        }

        // Reached only if the byte baseline exists without the error baseline, so this call only
        // records its own baseline.
        if (!mhmNetworkPreviousValue.containsKey("ReceiveError")) {
            mhmNetworkPreviousValue.put("ReceiveError", liTotalErrors);
            return 0.0;
        }

        // Uses the deltas since the stored baselines, as a percentage. Errors going from 10 to 15
        // while bytes go from 1000000 to 1500000 give 5 / 500000 × 100 = 0.001.
        double lsErrorRate = (double) (liTotalErrors - mhmNetworkPreviousValue.get("ReceiveError"))
                / (liTotalReceive - mhmNetworkPreviousValue.get("ReceiveByte")) * 100.0;
        // The baselines advance only after the rate has been computed from the old ones.
        mhmNetworkPreviousValue.put("ReceiveByte", liTotalReceive);
        mhmNetworkPreviousValue.put("ReceiveError", liTotalErrors);
        return lsErrorRate;

    }

    /**
     * Formulate system level network receive drop rate
     */
    public static double deriveSystemNetworkReceiveDropRate(String lsService, JsonObject joMessage, String lsAttribute) {
        Long liTotalReceive = Constants.gLongZero;
        Long liTotalDrops = Constants.gLongZero;
        // Same summing as the error rate, but with the drop key at index 2.
        for (String lsInterface : msNetworkInterfaceNameList) {
            liTotalReceive = liTotalReceive + joMessage.get(mhmNetworkDetails.get(lsInterface).get(0)).getAsLong();
            liTotalDrops = liTotalDrops + joMessage.get(mhmNetworkDetails.get(lsInterface).get(2)).getAsLong();
        }

        // "ReceiveDropByte" is this method's own byte baseline; the first-call and baseline rules
        // of the error-rate method apply here too.
        if(!mhmNetworkPreviousValue.containsKey("ReceiveDropByte")) {
            mhmNetworkPreviousValue.put("ReceiveDropByte", liTotalReceive);
            if (!mhmNetworkPreviousValue.containsKey("ReceiveDrop")) {
                mhmNetworkPreviousValue.put("ReceiveDrop", liTotalDrops);
                return ((double) liTotalDrops / liTotalReceive * 100.0);
            }
        }
        if (!mhmNetworkPreviousValue.containsKey("ReceiveDrop")) {
            mhmNetworkPreviousValue.put("ReceiveDrop", liTotalDrops);
            return 0.0;
        }

        // Example: drops going from 4 to 6 while bytes rise by 400000 give 2 / 400000 × 100 =
        // 0.0005.
        double lsDropRate = (double) (liTotalDrops - mhmNetworkPreviousValue.get("ReceiveDrop"))
                / (liTotalReceive - mhmNetworkPreviousValue.get("ReceiveDropByte")) * 100.0;
        mhmNetworkPreviousValue.put("ReceiveDropByte", liTotalReceive);
        mhmNetworkPreviousValue.put("ReceiveDrop", liTotalDrops);
        return lsDropRate;
    }


    /**
     * Formulate system level network transmit error rate
     */
    public static double deriveSystemNetworkTransmitErrorRate(String lsService, JsonObject joMessage, String lsAttribute) {
        Long liTotalTransmit = Constants.gLongZero;
        Long liTotalErrors = Constants.gLongZero;
        // Transmit bytes and errors come from indexes 3 and 4.
        for (String lsInterface : msNetworkInterfaceNameList) {
            liTotalTransmit = liTotalTransmit + joMessage.get(mhmNetworkDetails.get(lsInterface).get(3)).getAsLong();
            liTotalErrors = liTotalErrors + joMessage.get(mhmNetworkDetails.get(lsInterface).get(4)).getAsLong();
        }

        // "TransmitByte" is this method's own byte baseline; deriveSystemNetworkTransmitDropRate
        // follows the same first-call and baseline rules with its own.
        if(!mhmNetworkPreviousValue.containsKey("TransmitByte")) {
            mhmNetworkPreviousValue.put("TransmitByte", liTotalTransmit);
            if (!mhmNetworkPreviousValue.containsKey("TransmitError")) {
                mhmNetworkPreviousValue.put("TransmitError", liTotalErrors);
                return ((double) liTotalErrors / liTotalTransmit * 100.0);
            }
        }
        if (!mhmNetworkPreviousValue.containsKey("TransmitError")) {
            mhmNetworkPreviousValue.put("TransmitError", liTotalErrors);
            return 0.0;
        }

        double lsErrorRate = (double) (liTotalErrors - mhmNetworkPreviousValue.get("TransmitError"))
                / (liTotalTransmit - mhmNetworkPreviousValue.get("TransmitByte")) * 100.0;
        mhmNetworkPreviousValue.put("TransmitByte", liTotalTransmit);
        mhmNetworkPreviousValue.put("TransmitError", liTotalErrors);
        return lsErrorRate;

    }

    /**
     * Formulate system level network transmit drop rate
     */
    public static double deriveSystemNetworkTransmitDropRate(String lsService, JsonObject joMessage, String lsAttribute) {
        Long liTotalTransmit = Constants.gLongZero;
        Long liTotalDrops = Constants.gLongZero;
        for (String lsInterface : msNetworkInterfaceNameList) {
            liTotalTransmit = liTotalTransmit + joMessage.get(mhmNetworkDetails.get(lsInterface).get(3)).getAsLong();
            // Transmit drops come from index 5.
            liTotalDrops = liTotalDrops + joMessage.get(mhmNetworkDetails.get(lsInterface).get(5)).getAsLong();
        }

        if(!mhmNetworkPreviousValue.containsKey("TransmitDropByte")) {
            mhmNetworkPreviousValue.put("TransmitDropByte", liTotalTransmit);
            if (!mhmNetworkPreviousValue.containsKey("TransmitDrop")) {
                mhmNetworkPreviousValue.put("TransmitDrop", liTotalDrops);
                return ((double) liTotalDrops / liTotalTransmit * 100.0);
            }
        }

        if (!mhmNetworkPreviousValue.containsKey("TransmitDrop")) {
            mhmNetworkPreviousValue.put("TransmitDrop", liTotalDrops);
            return 0.0;
        }

        // Computed from the old baselines before they are replaced below.
        double lsDropRate = (double) (liTotalDrops - mhmNetworkPreviousValue.get("TransmitDrop"))
                / (liTotalTransmit - mhmNetworkPreviousValue.get("TransmitDropByte")) * 100.0;
        mhmNetworkPreviousValue.put("TransmitDropByte", liTotalTransmit);
        mhmNetworkPreviousValue.put("TransmitDrop", liTotalDrops);
        return lsDropRate;

    }

    /**
     * Formulate system level network usage of eth0
     */
    public static double deriveSystemNetworkUsage(String lsService, JsonObject joMessage, String lsAttribute) {

        Long liCurrEpoch = joMessage.get("epoch").getAsLong();
        // eth0 transmit bytes (index 3) plus receive bytes (index 0); this needs an eth0 interface
        // at init.
        Long liCurrNetworkUsage = joMessage.get(malEthernetDetails.get(3)).getAsLong() + joMessage.get(malEthernetDetails.get(0)).getAsLong();

        if(!mhmNetworkPreviousValue.containsKey("NetworkUsage")){
            mhmNetworkPreviousValue.put("NetworkUsage", liCurrNetworkUsage);
            if(!mhmNetworkPreviousValue.containsKey("epoch")){
                mhmNetworkPreviousValue.put("epoch", liCurrEpoch);
                return ((double)liCurrNetworkUsage / liCurrEpoch * 1000.0);
            }
        }

        // The byte delta over the epoch delta, scaled by 1000. 2000000 bytes across 2000 epoch
        // units gives 1000000, which is bytes per second when epoch counts milliseconds.
        double lsNetworkUsage = (double) (liCurrNetworkUsage - mhmNetworkPreviousValue.get("NetworkUsage")) / (liCurrEpoch - mhmNetworkPreviousValue.get("epoch"))
                * 1000.0;
        mhmNetworkPreviousValue.put("NetworkUsage", liCurrNetworkUsage);
        mhmNetworkPreviousValue.put("epoch", liCurrEpoch);
        return lsNetworkUsage;
    }

    /**
     * Formulate service level memory usage
     */
    public static double deriveMemUsage(String lsService, JsonObject joMessage, String lsAttribute) {
        // Resident pages times the page size in MB; for example, 25600 pages of 4096 bytes is 100
        // MB.
        return (joMessage.get("resident").getAsDouble()) * mdPageSizeInMB;
    }

    /**
     * Formulate service level cpu usage
     */
    public static double getCpuUtilization(String lsService,JsonObject joMessage, String lsAttribute) throws Exception {
        // Sum of the user, system and waited-for children's ticks for the service.
        long liCurrCpuCyclesConsumption = joMessage.get("stime").getAsLong() + joMessage.get("utime").getAsLong() +
                joMessage.get("cutime").getAsLong() + joMessage.get("cstime").getAsLong();

        if (!mhLastCpuUsage.containsKey(lsService)) {
            mhLastCpuUsage.put(lsService, liCurrCpuCyclesConsumption);
            // The first sample for a service only records the baseline.
            return 0.0;
        } else {
            long liPrevCpuCycleConsumption = mhLastCpuUsage.get(lsService);
            mhLastCpuUsage.put(lsService, liCurrCpuCyclesConsumption);
            // The leading 100.0 makes the division floating-point. The tick delta is divided by
            // the ticks available per second across all cores, with no elapsed time involved; for
            // example, 200 ticks at 100 Hz on 4 cores gives 50.0.
            return 100.0 * (liCurrCpuCyclesConsumption - liPrevCpuCycleConsumption) / (miClockRate * miCpuCores);
        }
    }

    /**
     * Formulate vmm hit ratio
     */
    public static double deriveVmmHitRatio(String lsService, JsonObject joMessage, String lsAttribute) {
        double ldMemTotal = joMessage.get("MemTotal").getAsDouble();
        double ldMemFree = joMessage.get("MemFree").getAsDouble();
        double ldSwapTotal = joMessage.get("SwapTotal").getAsDouble();
        double ldSwapFree = joMessage.get("SwapFree").getAsDouble();

        double ldMemUsage = (ldMemTotal - ldMemFree);
        // Share of used RAM within used RAM plus used swap; for example, 6000 used RAM and 2000
        // used swap give 75.0.
        return 100.0 * (ldMemUsage / (ldMemUsage + (ldSwapTotal - ldSwapFree)));
    }

    /**
     * Formulate system level page faults
     */
    public static double deriveSystemPageFaults(String lsService, JsonObject joMessage, String lsAttribute) throws Exception {
        Long liCurTime = joMessage.get("epoch").getAsLong();
        Long ldCurrPgFaultCount = joMessage.get("pgmajfault").getAsLong();

        if (moSystemFaultsPair != null) {
            // Faults per epoch unit, times 1000, times the page size in KB. 50 faults over 5000
            // units with 4 KB pages gives 10 × 4 = 40.
            double ldFaultsRateInKB = (double) (ldCurrPgFaultCount - moSystemFaultsPair.getValue()) / (liCurTime - moSystemFaultsPair.getKey()) * 1000.0 * mdPageSizeInKB;
            // update is called on the stored pair, so no new pair is created after the first
            // sample.
            moSystemFaultsPair.update(liCurTime, ldCurrPgFaultCount);
            return ldFaultsRateInKB;
        }
        // The first sample only creates the baseline and reports 0.0.
        moSystemFaultsPair = new Pair<>(liCurTime, ldCurrPgFaultCount);
        return 0.0;
    }

    /**
     * Formulate service level page faults
     */
    public static double deriveServicePageFaults(String lsService, JsonObject joMessage, String lsAttribute) throws Exception {
        Long liCurTime = joMessage.get("epoch").getAsLong();
        Long ldCurrPgFaultCount = joMessage.get("majorfault").getAsLong();

        // Each service keeps its own epoch and majorfault baseline.
        Pair<Long, Long> lServicePrevFault = mhServiceFaultsPair.get(lsService);

        if (lServicePrevFault != null) {
            double ldFaultsRateInKB = (double) (ldCurrPgFaultCount - lServicePrevFault.getValue()) / (liCurTime - lServicePrevFault.getKey()) * 1000.0 * mdPageSizeInKB;
            lServicePrevFault.update(liCurTime, ldCurrPgFaultCount);
            return ldFaultsRateInKB;
        }
        lServicePrevFault = new Pair<>(liCurTime, ldCurrPgFaultCount);
        // The pair is stored once; later calls run update on this same object instead of putting a
        // new one.
        mhServiceFaultsPair.put(lsService, lServicePrevFault);
        return 0.0;
    }

    /**
     * Formulate system level disk inode usage; the disk name is taken from between the first and last '_' of the attribute
     */
    public static double deriveSystemDiskInodeUsage(String lsService, JsonObject joMessage, String lsAttribute) throws Exception {

        // For "disk_sda_inode" this gives "sda". An attribute with fewer than two '_' makes
        // substring throw StringIndexOutOfBoundsException.
        String metricName = lsAttribute.substring(lsAttribute.indexOf("_") + 1, lsAttribute.lastIndexOf("_"));
        try {
            // A missing disk object makes getAsJsonObject return null, so the chained call throws
            // a NullPointerException, which the catch passes on unchanged.
            return joMessage.getAsJsonObject(metricName).get("inodeusagepercent").getAsDouble();
        } catch (NullPointerException npe) {
            throw npe;
        }
    }

    /**
     * Formulate system level disk read await; the disk name is taken from between the first and last '_' of the attribute
     */
    public static double deriveSystemDiskReadAwait(String lsService, JsonObject joMessage, String lsAttribute) throws Exception {

        String metricName = lsAttribute.substring(lsAttribute.indexOf("_") + 1, lsAttribute.lastIndexOf("_"));
        try {
            // Ticks spent on reads per completed read; for example, 500 readticks over 100 reads
            // gives 5.0.
            return joMessage.getAsJsonObject(metricName).get("readticks").getAsDouble() / joMessage.getAsJsonObject(metricName).get("readcompleted").getAsDouble();
        } catch (NullPointerException npe) {
            throw npe;
        }
    }

    /**
     * Formulate system level disk write await; the disk name is taken from between the first and last '_' of the attribute
     */
    public static double deriveSystemDiskWriteAwait(String lsService, JsonObject joMessage, String lsAttribute) throws Exception {

        String metricName = lsAttribute.substring(lsAttribute.indexOf("_") + 1, lsAttribute.lastIndexOf("_"));
        try {
            // Same ratio for writes, from writeticks and writecompleted.
            return joMessage.getAsJsonObject(metricName).get("writeticks").getAsDouble() / joMessage.getAsJsonObject(metricName).get("writecompleted").getAsDouble();
        } catch (NullPointerException npe) {
            throw npe;
        }
    }

    /**
     * Formulate service level disk usage.
     */
    public static double deriveDiskUsage(String lsService, JsonObject joMessage, String lsAttribute) throws Exception {

        // Same '_'-bounded extraction, here naming an entry under "data".
        String lsMetricAttribute = lsAttribute.substring(lsAttribute.indexOf("_") + 1, lsAttribute.lastIndexOf("_"));

        // Locale.ROOT fixes '.' as the decimal separator, so the formatted string parses back with
        // parseDouble; the pattern keeps at most two decimals.
        DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Used space over total space as a percentage; 1 of 3 gives 33.333…, which is formatted to
        // "33.33" and parsed back to 33.33.
        return Double.parseDouble(df.format(joMessage.getAsJsonObject("data").get(lsMetricAttribute).getAsJsonObject().get("usedSpace").getAsDouble()/joMessage
                .getAsJsonObject("data").get(lsMetricAttribute).getAsJsonObject().get("totalSpace").getAsDouble()*100));
    }


    /**
     * Formulate service level unhealthy threads. It returns the first thread state from 3 to 10
     * that has a non-zero count, or 0 if there is none.
     */
    public static double deriveUnhealthyThreads(String lsService, JsonObject joMessage, String lsAttribute) {
        // The reassignment replaces the message with its ThreadState object, whose keys are state
        // numbers written as strings.
        joMessage = joMessage.getAsJsonObject("ThreadState");
        for (short i = 3; i < 11; i++) {
            // Each key from "3" up to the first non-zero one must exist, or get returns null and
            // getAsShort throws.
            if (joMessage.get(String.valueOf(i)).getAsShort() != 0) {
                // Returns the state number, not its count, so counts of 0 for "3" and 2 for "4"
                // give 4.
                return i;
            }
        }
        return 0;
    }
}
