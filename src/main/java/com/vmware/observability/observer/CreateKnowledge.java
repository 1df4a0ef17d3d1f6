/*
 * Builds Knowledge objects for the observer from a caller-supplied window size, threshold and
 * cutoff. The system-level objects are scaled by a capacity read from the host through bash
 * commands. Memory capacity is read once and cached in a static field, while network capacity is
 * read again for each network knowledge. Each factory sets the new object's max limit: 100 for
 * inverse knowledge, and the capacity otherwise.
 */
package com.vmware.observability.observer;

import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.observer.knowledge.InverseKnowledge;
import com.vmware.observability.observer.knowledge.Knowledge;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateKnowledge {

    /**
     * Cached MemTotal figure; 0 means it has not been read yet, so getTotalSystemMemory runs the
     * command only while it is 0.
     */
    private static double mdTotalSystemMemory = 0d;
    private static Log moLogger = LogFactory.getLog(CreateKnowledge.class);
    private static SubProcess moSubProcess = new SubProcess();

    /**
     * Create inverse knowledge
     */
    public static Knowledge createInverseKnowledge(int windowSize, double maxVal, double minThreshold, double maxCutoff) throws Exception {
        // Rejects a cutoff below the threshold before anything is built; equal values pass.
        if (maxCutoff < minThreshold) {
            throw new Exception(LogMessageConstants.gsExceptionCutOffLess);
        }
        Knowledge lKnowledge = new InverseKnowledge(windowSize, minThreshold, maxCutoff);
        lKnowledge.setMaxLimit(100.0);
        return lKnowledge;
    }

    /**
     * Create system memory knowledge; threshold and cutoff are percentages of total memory
     */
    public static Knowledge createSystemMemKnowledge(int windowSize, double maxVal, double maxThreshold,
                                                     double minCutoff) throws Exception {
        double lMemLimit = getTotalSystemMemory();
        // The percent arguments become absolute amounts of the capacity. For example, MemTotal
        // 16000000 with threshold 80 and cutoff 90 gives 12800000 and 14400000, in the kB unit
        // that /proc/meminfo reports.
        Knowledge lKnowledge = new Knowledge(windowSize, lMemLimit * (maxThreshold / 100.0), lMemLimit * (minCutoff / 100.0));
        lKnowledge.setMaxLimit(lMemLimit);
        return lKnowledge;
    }


    /**
     * Read total system memory
     */
    private static double getTotalSystemMemory() throws Exception {
        if (mdTotalSystemMemory == 0) {
            // The grep pipeline keeps only the digits of the MemTotal line, and trim strips the
            // trailing newline before parsing.
            String lsMemTotalStr = moSubProcess.execute(new String[]{"/bin/bash", "-c",
                    "cat /proc/meminfo | grep MemTotal | grep -Eo '[0-9]*'"}).trim();
            moLogger.info(String.format(LogMessageConstants.gsSystemMemTotal, lsMemTotalStr));
            mdTotalSystemMemory = Double.parseDouble(lsMemTotalStr);
        }
        return mdTotalSystemMemory;
    }

    /**
     * Create network knowledge; threshold and cutoff are percentages of network capacity
     */
    public static Knowledge createSystemNetworkKnowledge(int windowSize, double maxVal, double maxThreshold,
                                                         double minCutoff) throws Exception {
        // longValue unboxes the capacity, which is then widened to double for the percent
        // arithmetic.
        double lNetLimit = getNetworkCapacity().longValue();
        Knowledge lKnowledge = new Knowledge(windowSize, lNetLimit * (maxThreshold / 100.0), lNetLimit * (minCutoff / 100.0));
        lKnowledge.setMaxLimit(lNetLimit);
        return lKnowledge;
    }

    /**
     * Formulate network speed of eth0
     */
    private static Long getNetworkCapacity() throws InterruptedException, IOException, SubProcessException {
        String netSpeedCmd = String.format("ethtool %s | grep  -i speed", "eth0");
        // After trim, the text after the first ':' of the ethtool Speed line is lowercased, so
        // "Speed: 1000Mb/s" gives " 1000mb/s".
        String lsNetSpeed = moSubProcess.execute(new String[]{"/bin/bash", "-c", netSpeedCmd}).trim().split(":")[1].toLowerCase();
        moLogger.info(String.format(LogMessageConstants.gsSystemNetworkSpeed, lsNetSpeed));
        // All non-digits are stripped before parsing, so " 1000mb/s" becomes 1000.
        Long liNetSpeed = (long) Integer.parseInt(lsNetSpeed.replaceAll("\\D+", ""));

        // Units scale by powers of 1024, so 1000 mb gives 1000 × 1048576 = 1048576000. The bare
        // "b" test must stay last because "mb", "kb" and "gb" all contain "b".
        if (lsNetSpeed.contains("mb")) {
            liNetSpeed *= 1024L * 1024L;
        }

        else if (lsNetSpeed.contains("kb")) {
            liNetSpeed *= 1024L;
        }

        else if (lsNetSpeed.contains("gb")) {
            liNetSpeed *= 1024L * 1024L * 1024L;
        }

        else if (lsNetSpeed.contains("b")) {
            return liNetSpeed;
        }

        return liNetSpeed;
    }

}
