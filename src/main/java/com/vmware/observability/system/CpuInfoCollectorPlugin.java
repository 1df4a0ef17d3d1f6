/*
 * Runs nproc on each scheduled execute and publishes the processor count with a timestamp as JSON
 * on the collector topic. The lifecycle hooks only log or return true. fetchCpuInfo fills an
 * instance map that is reused across runs, wraps it under a system key and posts it as a message.
 * Any failure is logged together with the plugin's state, and nothing is posted for that run.
 */
package com.vmware.observability.system;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.subprocess.SubProcess;

import java.time.Instant;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CpuInfoCollectorPlugin extends Periodic {

    public void register() {
        mLogger.info(LogMessageConstants.gsLogInvokingRegister);
    }

    public void unregister() {
        mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
    }

    public void cleanup() {
        mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
    }

    public boolean onStart() {
        return true;
    }

    public void onStop() {
        mLogger.info(LogMessageConstants.gsLogInvokingStop);
    }

    public void execute() {
        fetchCpuInfo();
    }

    public void deflate() {
        mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
    }

    private void fetchCpuInfo() {
        try {
            SubProcess subProcess = new SubProcess();
            // The output is trimmed so the trailing newline of nproc does not end up in the
            // published value.
            String cpuno = subProcess.execute(new String[] {
                    "/bin/bash",
                    "-c",
                    "nproc"
            }).trim();
            moMetricMap.put("nproc", cpuno);
            // Milliseconds since the Unix epoch at collection time; the same three keys are
            // overwritten each run, so the map never grows.
            moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
            moMetricMap.put("metricType", "CpuInfo");

            JsonObject finalJson = new JsonObject();
            finalJson.add("system", moGsonobj.toJsonTree(moMetricMap));

            // The anonymous Message sets its fields in an instance initializer; finalJson can be
            // used there because it is effectively final.
            postMessage(new Message() {
                {
                    setMessage(finalJson.toString());
                    setProducer("CpuInfoCollectorPlugin");
                    setTopics("collector");
                }
            });

        } catch (Exception e) {
            mLogger.error(e.getMessage(), e);
            Prints.printObjectState(CpuInfoCollectorPlugin.class, this, mLogger);
        }
    }

    private HashMap<String, String> moMetricMap = new HashMap<>();
    private static Log mLogger = LogFactory.getLog(CpuInfoCollectorPlugin.class);
    private static final Gson moGsonobj = new Gson();
}
