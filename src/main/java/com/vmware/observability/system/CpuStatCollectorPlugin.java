/*
 * Reads the aggregate CPU counter line through a CollectorHelper initialised for stat and stores
 * each enabled counter in the helper's metric map. It derives cpuUsage as the share of non-idle
 * time since the previous run. onStart must initialise the helper before execute runs. Each
 * execute parses the counters, then builds the payload from the helper and posts it on the system
 * topic under msSourceName. mdLastTotal and mdLastActive carry the counter baseline between runs.
 */
package com.vmware.observability.system;

import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CpuStatCollectorPlugin extends Periodic {

    public CpuStatCollectorPlugin() {
        mdLastTotal = 0D;
        moCollectorHelper = new CollectorHelper();
    }

    public void setSourceName(String sourceName) {
        msSourceName = sourceName;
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
    public void cleanup() {
        logger.info(LogMessageConstants.gsLogInvokingCleanup);
    }

    @Override
    public boolean onStart() {
        logger.info(LogMessageConstants.gsLogInvokingStart);
        try {
            moCollectorHelper.init("stat");
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void onStop() {
        logger.info(LogMessageConstants.gsLogInvokingStop);
    }

    @Override
    public void execute() {
        getCpuStats();
    }

    void getCpuStats(){
        try{
            // Parsing must finish before the payload is built; a parse failure skips posting for
            // this run.
            parseData(moCollectorHelper.collectSystemMetric());
            postMessage(new Message() {
                {
                    setMessage(moCollectorHelper.prepareSystemDataToPublish());
                    setProducer(msSourceName);
                    setTopics("system");
                }   });
        } catch (Exception e) {
            Prints.printObjectState(CpuStatCollectorPlugin.class, this, logger);
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void deflate() {
        logger.info(LogMessageConstants.gsLogInvokingDeflate);
    }

    void parseData (String data){

        StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
        while (multiTokenizer.hasMoreTokens()) {
            String cpuStats = multiTokenizer.nextToken();
            // list[0] is the line's label, so values start at index 1 and the first mapping name
            // is dropped to keep names and indices aligned.
            String[] list = cpuStats.split("\\s+");
            int i = 1;
            Double totalCpu = 0.0;
            List<String> disabledMetrics = new ArrayList<>();
            List<String> metricList = moCollectorHelper.getMappingMetricList();
            metricList = metricList.subList(1, metricList.size());
            for (String key : metricList) {
                // A line with fewer tokens than mapping names throws here, and getCpuStats catches
                // and logs it.
                moCollectorHelper.getMetricMap().put(key, list[i]);
                // Every mapped counter, enabled or not, adds to totalCpu, so disabling one does
                // not shrink the usage denominator.
                totalCpu = totalCpu + Double.parseDouble(list[i]);
                if (!moCollectorHelper.getCurrentEnabledMetricSet().contains(key))
                    disabledMetrics.add(key);
                i++;
            }
            // Runs before disabled metrics are removed, so the idle value it reads is still in the
            // map.
            deriveTotalActiveCpuUsage(totalCpu);
            //disabled metrics are not published
            for (String metricKey : disabledMetrics) {
                moCollectorHelper.getMetricMap().remove(metricKey);
            }

            //only the first (aggregate cpu) line is used
            break;
        }
    }

    /**
     * Turns cumulative counters into a rate. Example: a previous total of 1000 with active 200 and
     * a current total of 1100 with active 230 give 100 * 30 / 100 = 30. The first run after start,
     * or after cpuUsage is re-enabled, only stores the baseline.
     */
    private void deriveTotalActiveCpuUsage(Double totalCpu) {
        if(moCollectorHelper.getCurrentEnabledMetricSet().contains("cpuUsage")) {
            Double activeCpu = totalCpu - Double.parseDouble(moCollectorHelper.getMetricMap().get("idle"));
            if(mdLastTotal > 0){
                Double totalDelta = totalCpu - mdLastTotal;
                // Returning here keeps the old baseline, so later runs still compare against it.
                if(totalDelta < 0){
                    logger.error("Total delta < 0, something wrong.");
                    return;
                }
                // Equal totals leave the baseline and the map untouched and avoid dividing by
                // zero.
                if(totalDelta == 0){
                    return;
                }
                Double usageActive = 100 * (activeCpu - mdLastActive) / totalDelta;
                moCollectorHelper.getMetricMap().put("cpuUsage", Double.toString(usageActive));
            }
            mdLastTotal = totalCpu;
            mdLastActive = activeCpu;
        } else {
            // Clearing the baseline while cpuUsage is disabled makes the next enabled run start
            // fresh instead of spanning the gap.
            mdLastTotal = 0D;
            mdLastActive = 0D;
        }
    }

    public static Log logger = LogFactory.getLog(CpuStatCollectorPlugin.class);
    private String msSourceName = "CpuStatCollectorPlugin";
    private Double mdLastTotal;
    private Double mdLastActive = 0D;
    private CollectorHelper moCollectorHelper;
}
