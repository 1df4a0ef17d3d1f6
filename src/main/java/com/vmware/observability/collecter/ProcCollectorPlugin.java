/*
 * Receives messages holding a JSON array of process descriptors. For each element, CollectorHelper
 * collects metric text, which populateIO splits into key and value pairs in the helper's metric
 * map, keeping only enabled keys. The "State" letter is then turned into a numeric "processState",
 * and the helper's prepared payload is posted on the "collector" topic. onStart must fill the
 * state-letter table and initialise the helper before any message is handled.
 */
package com.vmware.observability.collecter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcCollectorPlugin extends Daemon {

    public static Log logger = LogFactory.getLog(ProcCollectorPlugin.class);
    private static final JsonParser moJsonParser = new JsonParser();
    private CollectorHelper moCollectorHelper = new CollectorHelper();
    /**
     * Scratch key and value used only inside populateIO.
     */
    private String moKeyStr;
    private String moValueStr;

    /**
     * State letter to numeric code, e.g. "R" to 0 and "S" to 1. It is filled in onStart.
     */
    private HashMap<String, Integer> moStateAlphaToNumericMap;

    public ProcCollectorPlugin() {
        super(logger);
        moStateAlphaToNumericMap = new HashMap<String, Integer>();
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
        moStateAlphaToNumericMap.put("R", 0);
        moStateAlphaToNumericMap.put("S", 1);
        moStateAlphaToNumericMap.put("D", 2);
        moStateAlphaToNumericMap.put("Z", 3);
        moStateAlphaToNumericMap.put("T", 4);
        moStateAlphaToNumericMap.put("t", 5);
        moStateAlphaToNumericMap.put("W", 6);
        moStateAlphaToNumericMap.put("X", 7);
        moStateAlphaToNumericMap.put("x", 8);
        moStateAlphaToNumericMap.put("K", 9);
        moStateAlphaToNumericMap.put("P", 10);
        try {
            // A failure is logged, and start reports failure.
            moCollectorHelper.init("process");
            moCollectorHelper.updateServiceSyncEnableTime();
        } catch (Exception e) {
            Prints.printObjectState(ProcCollectorPlugin.class, this, logger);
            logger.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    @Override
    public void onStop() {
        logger.info(LogMessageConstants.gsLogInvokingStop);
    }

    @Override
    public void execute() {
    }

    @Override
    public void execute(final Message msg) {
        if (logger.isTraceEnabled()) {
            logger.trace(LogMessageConstants.gsLogInvokingExecute);
        }
        getServiceDataFromMessage(msg.getMessage());
    }

    private void getServiceDataFromMessage(final String jsonArrayOfObjects) {
        try {
            // A top-level value that is not an array fails the cast, and that exception is caught
            // below.
            JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
            Iterator<JsonElement> jsonIterator = jo.iterator();
            while (jsonIterator.hasNext()) {
                JsonElement currentElement = jsonIterator.next();
                populateIO(moCollectorHelper.collectMetric(currentElement.getAsJsonObject()));
                // populateIO keeps the first word of State, e.g. "S (sleeping)" becomes "S" and
                // then "1". If State is not enabled or its letter is not in the table, get returns
                // null and toString throws.
                moCollectorHelper.getMetricMap().put("processState",
                        moStateAlphaToNumericMap.get(moCollectorHelper.getMetricMap().get("State")).toString());
                postMessage(new Message() {
                    {
                        // prepareDatatoPublish runs in the initializer, so each message holds the
                        // map as it stands for this element.
                        setMessage(moCollectorHelper.prepareDatatoPublish());
                        setProducer("ProcCollectorPlugin");
                        setTopics("collector");
                    }
                });
            }
        } catch (Exception e) {
            // Any exception stops processing of the rest of this message's array.
            Prints.printObjectState(ProcCollectorPlugin.class, this, logger);
            logger.error(e.getMessage(), e);
        }

    }

    @Override
    public void deflate() {
        logger.info(LogMessageConstants.gsLogInvokingDeflate);
    }

    private void populateIO(final String data) {
        // ':' and newline both act as delimiters and tokens are taken in pairs, e.g. "VmRSS:  1024
        // kB\n" gives key "VmRSS" and value "1024 kB". An odd token count makes nextToken throw
        // NoSuchElementException.
        java.util.StringTokenizer multiTokenizer = new java.util.StringTokenizer(data, ":\n");
        while (multiTokenizer.hasMoreTokens()) {
            moKeyStr = multiTokenizer.nextToken().trim();
            moValueStr = multiTokenizer.nextToken().trim();
            if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
                // Keeps the text before the first space, e.g. "1024 kB" becomes "1024".
                moValueStr = moValueStr.split(" ")[0];
                moCollectorHelper.getMetricMap().put(moKeyStr, moValueStr);
            } else {
                // Removing keys that are not enabled keeps an earlier stored value from being
                // published.
                moCollectorHelper.getMetricMap().remove(moKeyStr);
            }
        }

    }

}
