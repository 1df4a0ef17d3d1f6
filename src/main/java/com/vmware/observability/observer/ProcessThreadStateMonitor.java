package com.vmware.observability.observer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.plugin.Daemon;

import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads per-service state messages and flags a service whose process or threads are dead or
 * zombie. It records a health row, posts a message on the "observer" topic, then skips that
 * service until the wait time has passed.
 */
public class ProcessThreadStateMonitor extends Daemon {

    private String msServiceName = null;
    private JsonObject moJsonObject = null;
    private JsonParser moJsonParser;
    private Matcher moMatcher;
    private short mshRestartWaitTime;

    private Cache moCache = Cache.getInstance();

    // Will store restart time for all services in Epoch
    private HashMap<String, Long> mhmRestartList;

    /**
     * Throws if the wait setting is missing or does not fit in a short (at most 32767 seconds).
     */
    public ProcessThreadStateMonitor() throws ClassNotFoundException, SQLException {
        super(mLogger);
        moJsonParser = new JsonParser();
        mhmRestartList = new HashMap<>();
        // Load restart time period from the observability settings
        mshRestartWaitTime = Short.parseShort(moCache.getObservabilitySetting("service.start.wait.time.secs"));
    }

    @Override
    public boolean onStart() throws Exception {
        return true;
    }

    @Override
    public void register() throws Exception {

    }

    @Override
    public void onStop() throws Exception {
        cleanup();
    }

    @Override
    public void unregister() throws Exception {

    }

    @Override
    public void cleanup() throws Exception {
        // After this, execute(Message) cannot run on this instance, because the parser and the
        // restart map are gone.
        moMatcher = null;
        moJsonParser = null;
        mhmRestartList.clear();
        mhmRestartList = null;
    }

    @Override
    protected void execute() throws Exception {

    }

    @Override
    public void deflate() throws Exception {

    }

    private float mfThreadCount;
    private float mfDefunctCount;

    @Override
    protected void execute(Message message) throws Exception {
        Long epoch = Instant.now().getEpochSecond();

        moJsonObject = (JsonObject) moJsonParser.parse(message.getMessage());
        // Only the first key of the message object is used as the service name, so the message
        // needs at least one key.
        msServiceName = moJsonObject.keySet().toArray()[0].toString();

        // Only check the service if its not in wait state, else it will break service start
        // which was already restarted previously
        if (mhmRestartList.containsKey(msServiceName)) {
            long lastrestart = mhmRestartList.get(msServiceName);
            // Times are in seconds. If a service was restarted at 1000 with a wait of 300,
            // messages up to 1299 are skipped and a message at 1300 is checked again.
            if (epoch - lastrestart < mshRestartWaitTime) {
                // current service is in wait state, so no point parsing the json
                // set the ref. to null so that garbage collector can clear
                // the obj later
                message = null;
                return;
            } else {
                // Service has completed waiting time, so can be checked again
                // remove the old entry, will be re-added if required
                mhmRestartList.remove(msServiceName);
            }
        }

        // if process is not in hash table and not in wait state, check if it requires restart
        mfThreadCount = mfDefunctCount = 1;

        // The counters are fields, so they must be reset before each check. Both start at 1, so
        // the service counts as sick once any thread is zombie.
        if (isServiceSick(moJsonObject.get(msServiceName).getAsJsonObject())) {
            // service is in zombie state
            mhmRestartList.put(msServiceName, epoch);
            // Both counts carry the extra 1. With 4 threads of which 2 are zombie, this gives
            // 3/5*100 = 60. A payload that has only "State" gives 100.
            double factor = ((mfDefunctCount / mfThreadCount)*100F);
            moCache.insertIntoObserverValuesTable(msServiceName, "health", 0, factor);
            postMessage(new Message() {
                {
                    setTopics("observer");
                    setProducer(ProcessThreadStateMonitor.class.getSimpleName());

                    // Status 0, pid -1 and action 1 are always sent. The factor is truncated to an
                    // int.
                    setMessage(String.format("{ \"%s\" : {\"serviceName\" : \"%s\", \"pid\" : \"-1\", \"status\" : %d" +
                            ",\"factor\" : %d, \"metricType\" : \"Health\", \"action\" : 1} }",
                            msServiceName, msServiceName, 0, (int)factor));
                }
            });
        }
        message = null;
    }

    private boolean isServiceSick(JsonObject payload) {
        if(payload.has("State")) {
            // check for dead or zombie state
            moMatcher = Pattern.compile("[XxZ](.*)").matcher(payload.get("State").getAsString());
            return moMatcher.find();
        } else if(payload.has("threads") && payload.get("threads").isJsonArray()) {
            // count zombie threads; sick if any thread is zombie
            for(JsonElement je : payload.get("threads").getAsJsonArray()) {
                // Each thread object goes through the same check, so a thread with its own
                // "threads" array adds to the same counters.
                if(isServiceSick(je.getAsJsonObject()))
                    mfDefunctCount++;
                mfThreadCount++;
            }
            return (mfDefunctCount > 1);
        }
        return false;
    }

    private static Log mLogger = LogFactory.getLog(ProcessThreadStateMonitor.class);
}
