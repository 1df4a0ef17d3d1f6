/*
 * Daemon that splits one status message into per-service state messages. execute parses a JSON
 * object holding "running", "stopped" and "unmonitored" arrays of service names. It then posts one
 * message per name to the "ServiceState" topic, with state "0", "-1" or "-2" respectively. The
 * other lifecycle hooks do nothing, and the parser and Gson instances are reused across calls.
 */
package com.vmware.observability.observer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.plugin.Daemon;

import java.time.Instant;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceStatePublisher extends Daemon {

    private static Log moLogger = LogFactory.getLog(ServiceStatePublisher.class);
    private JsonParser moJsonParser = new JsonParser();
    private Gson moGsonObj = new Gson();

    public ServiceStatePublisher() {
        super(moLogger);
    }

    @Override
    public void register() throws Exception {

    }

    @Override
    public void unregister() throws Exception {

    }

    @Override
    public boolean onStart() throws Exception {
        return true;
    }

    @Override
    public void onStop() throws Exception {

    }

    @Override
    public void deflate() throws Exception {

    }

    @Override
    public void cleanup() throws Exception {

    }

    @Override
    protected void execute() throws Exception {

    }

    @Override
    protected void execute(Message message) throws Exception {
        JsonObject messageObject = (JsonObject) moJsonParser.parse(message.getMessage());

        // The epoch is read once, in seconds, so every message produced from one input carries the
        // same epoch.
        Long epochNow = Instant.now().getEpochSecond();

        // A missing key makes get return null, so the next call throws NullPointerException; a
        // non-array value throws IllegalStateException. Either propagates out of execute.
        JsonArray runningSet = messageObject.get("running").getAsJsonArray();
        JsonArray stoppedSet = messageObject.get("stopped").getAsJsonArray();
        JsonArray unMonitoredSet = messageObject.get("unmonitored").getAsJsonArray();

        // Messages are posted in this order: running, then stopped, then unmonitored.
        updateStatus(runningSet, epochNow, "0");
        updateStatus(stoppedSet, epochNow, "-1");
        updateStatus(unMonitoredSet, epochNow, "-2");

    }

    private void updateStatus(JsonArray services, Long epoch, String state) {

        // An empty array posts nothing.
        if (services.isJsonNull() || services.size() == 0) {
            return;
        } else {

            for (JsonElement service : services) {
                // Each element must be a JSON primitive; getAsString throws on an object or array.
                postMessage(service.getAsString(), epoch, state);
            }
        }
    }

    private void postMessage(String service, Long epoch, String state) {

        HashMap<String, String> serviceStatusMap = new HashMap<>();
        serviceStatusMap.put("serviceName", service);
        serviceStatusMap.put("epoch", Long.toString(epoch));
        serviceStatusMap.put("metricType", "state");
        serviceStatusMap.put("state", state);

        JsonObject finalJson = new JsonObject();
        // Because the map holds only strings, epoch and state are JSON strings, e.g.
        // {"ServiceState":{"serviceName":"svc","epoch":"123","metricType":"state","state":"-1"}}.
        // HashMap does not fix the key order.
        finalJson.add("ServiceState", moGsonObj.toJsonTree(serviceStatusMap));

        String message = finalJson.toString();
        // This call resolves to the Daemon postMessage(Message) overload, not this private
        // three-argument method.
        postMessage(new Message() {
            {
                setTopics("ServiceState");
                setProducer(ServiceStatePublisher.class.getSimpleName());
                setMessage(message);
            }
        });
    }
}
