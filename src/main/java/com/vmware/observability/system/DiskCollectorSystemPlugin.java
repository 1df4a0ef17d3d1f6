/*
 * Publishes per-disk statistics for devices with major number 8 or 254, one message per device
 * that has a known mount point. onStart reads mount info once into a major:minor to mount point
 * map, then leaves the helper set to disksystem. Each execute refreshes inode usage per mount
 * point from df. It then filters the disk stats text, maps each record's tokens onto the helper's
 * metric names and posts a message naming the mount point. The two maps join the data: device to
 * mount point, then mount point to inode percentage.
 */
package com.vmware.observability.system;

import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiskCollectorSystemPlugin extends Periodic {

    /**
     * The SubProcess field is static, so each new instance replaces the one that every instance
     * uses.
     */
    public DiskCollectorSystemPlugin() {
        // SubProcess with a timeout so a hanging df call does not block the collector
        moSubProcess = new SubProcess((short) 60);
    }

    @Override
    public void onStop() {
        logger.info(LogMessageConstants.gsLogInvokingStop);
    }
    @Override
    public void register() {
        logger.info(LogMessageConstants.gsLogInvokingRegister);
    }
    @Override
    public void unregister() {
        logger.info(LogMessageConstants.gsLogInvokingUnRegister);
    }
    @Override
    public void deflate() {
        logger.info(LogMessageConstants.gsLogInvokingDeflate);
    }
    @Override
    public void cleanup() {
        moMountToDiskMapping = null;
        logger.info(LogMessageConstants.gsLogInvokingCleanup);
    }

    @Override
    public boolean onStart() throws Exception {
        logger.info(LogMessageConstants.gsLogInvokingStart);
        try {
            try {
                // The finally block switches the helper to disksystem even if reading mount info
                // fails, so execute still collects disk stats; failures are only logged, and
                // onStart returns true.
                collectDiskToMountMapping();
            } finally {
                moCollectorHelper.init("disksystem");
            }
        } catch (Exception except) {
            Prints.printObjectState(DiskCollectorSystemPlugin.class, this, logger);
            logger.error(except);
        }
        return true;
    }

    private void collectDiskToMountMapping() throws Exception {
        //Read once from mount info fs
        moCollectorHelper.init("mountinfo");
        StringTokenizer mountInfos = new StringTokenizer(moCollectorHelper.collectSystemMetric(), "\n");
        while (mountInfos.hasMoreTokens()) {
            // Splitting on whitespace or a double slash puts major:minor at index 2 and the mount
            // point at index 4; lines with fewer than five fields are skipped.
            String[] list = mountInfos.nextToken().trim().split("\\s+|//");
            //only devices with major number 8 or 254
            if (list.length > 4 && (list[2].startsWith("8") || (list[2].startsWith("254")))) {
                moMountToDiskMapping.put(list[2], list[4]);
            }
        }
    }

    @Override
    public void execute() throws Exception {
        logger.info(LogMessageConstants.gsLogInvokingExecute);
        // Inode data is refreshed first so parseData sees current percentages; an exception here
        // leaves execute before any disk message is posted.
        getInodeDetails();
        getServiceDataFromMessage();
    }

    private void getServiceDataFromMessage() {
        try {
            parseData(moCollectorHelper.collectSystemMetric());
        } catch (Exception except) {
            Prints.printObjectState(DiskCollectorSystemPlugin.class, this, logger);
            logger.error(except);
        }
    }

    private void getInodeDetails()
        throws IOException, InterruptedException, SubProcessException {
        // awk keeps df's sixth and fifth columns, so each line reads mount point then inode use,
        // such as / 12%.
        String inodeData = moSubProcess.execute(new String[]{
            "/bin/bash",
            "-c",
            "df -ih | awk '{print $6 \" \" $5}'"
        }).trim();
        StringTokenizer inodeTokenizer = new StringTokenizer(inodeData, "\n");
        int lastIndex = 0;
        while (inodeTokenizer.hasMoreTokens()) {
            String[] list = inodeTokenizer.nextToken().trim().split(" ");
            lastIndex = list[1].lastIndexOf("%");
            // The text before the last percent sign is stored, so 12% becomes 12; a value with no
            // percent sign, or with one only at the start, is stored as 0.
            moInodeUsageToDisk.put(list[0], lastIndex > 0 ? list[1].substring(0, lastIndex) : "0");
        }
    }

    private void parseData(String diskSystemMetrics) throws Exception {
        List<String> majorMinorDiskList = new ArrayList<>();
        //need to keep only records from disk 8 and 254.
        String filteredData = storeTheMajorMinorOfDiskStats(diskSystemMetrics, majorMinorDiskList);
        int payloadCount = 0;
        StringTokenizer diskstatsTokenizer = new StringTokenizer(filteredData, "\n");
        List<String> metricList = moCollectorHelper.getMappingMetricList();
        while (diskstatsTokenizer.hasMoreTokens()) {
            // Records come back comma-separated, so splitting on comma and space recovers the
            // tokens, and index i pairs the i-th mapping name with the i-th token, starting from
            // the major number.
            String[] list = diskstatsTokenizer.nextToken().trim().split(", ");
            int i = 0;
            for (String key:metricList) {
                // Disabled names are removed rather than skipped, so no value set earlier for them
                // stays in the shared map.
                if (moCollectorHelper.getCurrentEnabledMetricSet().contains(key)) {
                    moCollectorHelper.getMetricMap().put(key, list[i]);
                } else {
                    moCollectorHelper.getMetricMap().remove(key);
                }
                i++;
            }
            // payloadCount lines up with majorMinorDiskList because both were filled from the same
            // filtered lines in the same order; disks without a mount point are parsed but not
            // posted.
            if (moMountToDiskMapping.containsKey(majorMinorDiskList.get(payloadCount))){
                if(moCollectorHelper.getCurrentEnabledMetricSet().contains("inodeusage"))
                    moCollectorHelper.getMetricMap().put("inodeusagepercent", moInodeUsageToDisk.get(moMountToDiskMapping.get(majorMinorDiskList.get(payloadCount))));
                // A copy is needed because the anonymous Message can capture only effectively
                // final locals, and payloadCount keeps changing.
                int innerPayload = payloadCount;
                postMessage(new Message() {
                    {
                        setMessage(moCollectorHelper.prepareSystemDataToPublishFromJson(moMountToDiskMapping.get(majorMinorDiskList.get(innerPayload))));
                        setProducer("DiskCollectorSystemPlugin");
                        setTopics("disksystem");
                    }
                });
            }
            payloadCount++;
        }
    }

    /**
     * Keeps records whose first token is exactly 8 or 254 and adds each one's major:minor to the
     * caller's list. Each kept record is rewritten as comma-separated tokens, also split at
     * slashes, such as 8 0 sda 100 becoming 8:0 and 8, 0, sda, 100. On an exception it logs and
     * returns the lines built so far.
     */
    private String storeTheMajorMinorOfDiskStats(String diskSystemMetrics, List<String> majorMinorDiskList) {
        StringBuilder filteredData = new StringBuilder();
        try {

            StringTokenizer diskStatsTokenizer = new StringTokenizer(diskSystemMetrics, "\n");
            while (diskStatsTokenizer.hasMoreTokens()) {
                String[] list = diskStatsTokenizer.nextToken().trim().split("\\s+|/");
                //only devices with major number 8 or 254
                if ((list[0].equals("8") || (list[0].equals("254")))) {
                    majorMinorDiskList.add(list[0] + ":" + list[1]);
                    filteredData.append(Arrays.toString(list).replace("[", "").replace("]", ""));
                    filteredData.append("\n");
                }
            }
        } catch (Exception e) {
            Prints.printObjectState(DiskCollectorSystemPlugin.class, this, logger);
            logger.error(e);
        }
        return filteredData.toString();
    }

    private CollectorHelper moCollectorHelper = new CollectorHelper();
    /**
     * Filled in onStart with major:minor keys; cleanup sets it to null.
     */
    private Map<String, String> moMountToDiskMapping = new HashMap<>();
    /**
     * Maps each mount point to its inode use percentage and is refreshed on each execute; entries
     * are overwritten, never removed.
     */
    private Map<String, String> moInodeUsageToDisk = new HashMap<>();
    private static SubProcess moSubProcess;

    public static Log logger = LogFactory.getLog(DiskCollectorSystemPlugin.class);
}
