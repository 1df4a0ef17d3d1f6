/*
 * Does nothing on its own schedule and acts only on received messages. Each message's text is
 * passed to a bash script, and the script's output is parsed as a JSON array. Each element that
 * has "epoch" is posted on the "network" topic as a one-key object named by its serviceName.
 * msScriptResult carries the output from runTcpDumpScript to prepareDataToPublish.
 */
package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkCollectorPlugin extends Daemon {

    private JsonParser moJsonParser;
    private SubProcess moSubProcess;
    /**
     * Last script output, set to null after a failed run.
     */
    private String msScriptResult = null;

    private static Log mLogger = LogFactory.getLog(NetworkCollectorPlugin.class);

    private static final Gson moGsonObj = new Gson();

    public NetworkCollectorPlugin() {
        super(mLogger);
        moJsonParser = new JsonParser();
        moSubProcess = new SubProcess((short) 60);
    }

    @Override
    public void register() {
        mLogger.info(LogMessageConstants.gsLogInvokingRegister);
    }

    @Override
    public void unregister() {
        mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
    }

    @Override
    public void cleanup() {
        mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
    }

    @Override
    public boolean onStart() {
        mLogger.info(LogMessageConstants.gsLogInvokingStart);
        return true;
    }

    @Override
    public void onStop() {
        mLogger.info(LogMessageConstants.gsLogInvokingStop);
    }

    @Override
    public void execute() {
    }

    @Override
    public void deflate() {
        mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
    }

    @Override
    public void execute(Message msg) {
        runTcpDumpScript(msg.getMessage());
        if (msScriptResult != null && !msScriptResult.isEmpty()) {
            prepareDataToPublish();
        }
    }

    private void runTcpDumpScript(String jsonArrayOfObjects) {
        try {
            // The message text is one argv element, so it reaches the script as its first argument
            // without shell splitting.
            msScriptResult = moSubProcess.execute(new String[]{"/bin/bash",
                    "/usr/lib/vmware-observability/scripts/networkScriptExec.sh", jsonArrayOfObjects});
        } catch (SubProcessException | IOException | InterruptedException e) {
            msScriptResult = null;
            mLogger.error(e.getMessage(), e);
            Prints.printObjectState(NetworkCollectorPlugin.class, this, mLogger);
        }
    }

    private void prepareDataToPublish() {
        try {
            // Only JsonParseException is caught here. A top-level value that is not an array fails
            // this cast with ClassCastException, which propagates.
            JsonArray jo = (JsonArray) moJsonParser.parse(msScriptResult);
            Iterator<JsonElement> jsonIterator = jo.iterator();
            final JsonObject finalJson = new JsonObject();
            while (jsonIterator.hasNext()) {
                JsonElement currentElement = jsonIterator.next();
                JsonObject jsondata = currentElement.getAsJsonObject();
                // Elements without "epoch" are not posted. A posted message looks like
                // {"svcA":{...,"epoch":...}}.
                if (jsondata.has("epoch")) {
                    finalJson.add(jsondata.get("serviceName").getAsString(), moGsonObj.toJsonTree(jsondata));
                    postMessage(new Message() {
                        {
                            setMessage(finalJson.toString());
                            setProducer("NetworkCollectorPlugin");
                            setTopics("network");
                        }
                    });
                }
                // Removing the key after each element keeps finalJson to one service. The posted
                // message already took its string in the initializer, so this removal does not
                // change it. Every element needs "serviceName", since it is read even when "epoch"
                // is absent.
                finalJson.remove(jsondata.get("serviceName").getAsString());
            }
        } catch (JsonParseException e) {
            mLogger.error(e.getMessage(), e);
            Prints.printObjectState(NetworkCollectorPlugin.class, this, mLogger);
        }
    }
}
