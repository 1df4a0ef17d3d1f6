/*
 * Keeps a health file on disk refreshed with a fixed GREEN status document. Each constructor picks
 * the file path and the refresh period, then starts a single-thread scheduler that runs the update
 * task at once and then at a fixed rate. Each run fills the XML template with an expiry time in
 * monotonic seconds, writes it to a temporary file beside the health file, and moves that file
 * over the target so readers see a whole document. A JVM shutdown hook stops the scheduler.
 */
package com.vmware.observability.vapi.health;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HealthStatus {
    private static Log                  logger                      = LogFactory.getLog(HealthStatus.class);
    private static final String         DEFAULT_HEALTH_FILE         = "observability-vapi-health.xml";
    /**
     * Every instance whose health file sits in the same directory writes through this same temp
     * file name.
     */
    private static final String         DEFAULT_HEALTH_FILE_TEMP    = "tmp-observability-vapi-health.xml";
    private static final SimpleDateFormat DATE_FORMAT               = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
    /**
     * Added to the current monotonic second count to form the expiry, and also scaled to
     * milliseconds as the upper bound on the refresh interval.
     */
    private static final int            HEALTH_EXPIRY_SECS          = 300; // seconds
    private static final String         SUCCESS_HEALTH_STATE        = "GREEN";

    private String                      _healthStatusFile           = DEFAULT_HEALTH_FILE;
    /**
     * 300 * 1000 = 300000 ms; a requested interval at or above this is ignored.
     */
    private static long                 _maxRefreshInterval         = HEALTH_EXPIRY_SECS * 1000;
    /**
     * (300 - 60) * 1000 = 240000 ms by default, so each rewrite lands 60 seconds before the expiry
     * the previous run wrote.
     */
    private long                        _healthRefreshInterval      = (HEALTH_EXPIRY_SECS - 60) * 1000;
    private ScheduledExecutorService    _scheduledExecutorService;

    /**
     * %1$s is the only format slot and takes the expiry string; status, message and param are
     * fixed at GREEN.
     */
    private static final String HEALTH_DOC_TMPL =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<healthStatus " +
                    "xmlns=\"http://www.vmware.com/cis/cm/common/jaxb/healthstatus\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "schemaVersion=\"1.0\"><status>" +
                    "GREEN" +
                    "</status>" +
                    "<message messageKey=\"observability.health.statuscode\" defaultMessage=\"Health is " +
                    "GREEN" + "\">" +
                    "<param>" +
                    "GREEN" +
                    "</param></message>" +
                    "<expirationMonoSec>" +
                    "%1$s" +
                    "</expirationMonoSec></healthStatus>";

    public HealthStatus(String fileName) {
        if(fileName != null && !fileName.isEmpty()) {
            _healthStatusFile = fileName.trim();
        }
        startHealthTask();
    }

    public HealthStatus(String fileName, long healthRefreshIntervalMs) {
        if(fileName != null && !fileName.isEmpty()) {
            _healthStatusFile = fileName.trim();
        }
        // For example, 60000 replaces the default, while 300000 or 600000 keep 240000; zero or a
        // negative value passes this check, but scheduleAtFixedRate rejects a non-positive period
        // with IllegalArgumentException, thrown out of the constructor.
        if(healthRefreshIntervalMs < _maxRefreshInterval) {
            _healthRefreshInterval = healthRefreshIntervalMs;
        }
        startHealthTask();
    }

    private void startHealthTask() {
        // One thread means runs never overlap, so two writes never race on the temp file; a run
        // that overruns only delays the next one.
        _scheduledExecutorService = Executors.newScheduledThreadPool(1);
        _scheduledExecutorService.scheduleAtFixedRate(
                new UpdateObservabilityHealthStatus(),
                0,
                _healthRefreshInterval,
                TimeUnit.MILLISECONDS); // initial
        // delay ;
        // refresh
        // interval

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                logger.info("Shutting down health executor");
                try {
                    _scheduledExecutorService.shutdown();
                } catch (Exception e) {
                    logger.error("stop: failed to stop health executor ", e);
                }
            }
        });
    }

    private class UpdateObservabilityHealthStatus implements Runnable {
        @Override
        public void run() {
            // write updated health XML
            try {
                // Catching everything keeps the schedule alive, because a periodic task that
                // throws is never run again by the executor.
                writeToFile(String.format(HEALTH_DOC_TMPL, getExpiryDate()));
            } catch (Exception e) {
                logger.error("Exception while updating health status", e);
            }
        }
    }

    // write to the tmp file, then move it over the health status file
    private void writeToFile(String floodLightHealthStatus) throws Exception {
        // The temp file sits beside the health file, since ATOMIC_MOVE needs both on the same file
        // store.
        File file = new File(_healthStatusFile);
        // if file doesnt exists, then create it
        if (!file.exists()) {
            file.createNewFile();
        }
        // if temp file to write doesnt exists, then create it
        File tmpFile = new File(file.getAbsoluteFile().getParentFile(), DEFAULT_HEALTH_FILE_TEMP);
        // The parent comes from the absolute path, so a bare relative file name puts the temp file
        // in the working directory.
        if (!tmpFile.exists()) {
            tmpFile.createNewFile();
        }
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            // FileWriter truncates the temp file, so text left by an earlier run is overwritten
            // rather than appended to.
            fw = new FileWriter(tmpFile);
            bw = new BufferedWriter(fw);
            bw.write(floodLightHealthStatus);
            // The flush pushes the buffered text into the temp file before the move, so the moved
            // file holds the whole document.
            bw.flush();

            // move file to actual health-status
            Files.move(tmpFile.toPath(), Paths.get(_healthStatusFile), StandardCopyOption.ATOMIC_MOVE);
            logger.trace("File moved to health-status");
        } catch (IOException e) {
            // The IOException propagates to run(), which logs it; the finally block still closes
            // both writers.
            throw e;
        } finally {
            try {
                // Closing bw also closes fw, so the second close has no further effect.
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                logger.error("Exception while writing to file ", e);
            }
        }
    }

    private String getExpiryDate() {
        // Nanoseconds are truncated to whole seconds before 300 is added; for example, a nanoTime
        // of 1500000000000 gives 1500 seconds and the string 1800.
        return TimeUnit.SECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS) + HEALTH_EXPIRY_SECS + "";
    }
}
