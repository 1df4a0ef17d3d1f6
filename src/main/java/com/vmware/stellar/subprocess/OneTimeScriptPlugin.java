/*
 * Runs an external shell script as a one-time plugin. setScript loads the script text into a
 * SubProcess, and register, unregister, cleanup and execute each run the script function of that
 * name and log or use its standard output. Script failures and runs longer than the default ten
 * seconds surface as SubProcessException. execute needs setSource first, then turns each element
 * of the JSON output's publishData array into a posted message carrying that source.
 */
package com.vmware.stellar.subprocess;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.common.ScriptPluginUtils;
import com.vmware.stellar.plugin.OneTime;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stellar OneTime plugin for executing external scripts.
 */
public class OneTimeScriptPlugin extends OneTime {

    /**
     * Stays null until setSource is called, and execute throws SubProcessException while it is
     * null.
     */
    private String msSource = null;
    private SubProcess moSubProcess;
    private JsonParser moJsonParser;
    private static Log mLogger = LogFactory.getLog(SubProcess.class);

    public OneTimeScriptPlugin() {
        moSubProcess = new SubProcess();
        moJsonParser = new JsonParser();
    }

    /**
     * Has to come before any lifecycle callback; a path that does not exist throws and leaves the
     * stored script unchanged.
     */
    public void setScript(String args) throws IOException , SubProcessException {
        moSubProcess.setScriptContent(args);
    }

    public void setSource(String args) {
        msSource = args;
    }

    @Override
    public void register() throws Exception {

        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.REGISTER.value()));
    }

    @Override
    public void unregister() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.UNREGISTER.value()));
    }

    @Override
    public void cleanup() throws Exception {
        mLogger.info(moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.CLEANUP.value()));
    }

    @Override
    public void execute() throws Exception {
        if (msSource != null) {
            String scriptOutput = moSubProcess.executeMethod(Enums.EnumScriptPluginMethods.EXECUTE.value());

            try {
                // Empty or null output is skipped silently; a failure while parsing or posting is
                // logged and rethrown so the caller sees the original exception.
                if (scriptOutput != null && !scriptOutput.isEmpty())
                    publish(scriptOutput);
            } catch (Exception exp) {
                mLogger.error(MessageConstants.gsInvalidJson);
                throw exp;
            }
        } else {
            throw new SubProcessException(MessageConstants.gsSourceNotSet);
        }

    }

    private void publish(String scriptOutput) throws JsonFormatException {

        // Accepts only a JSON object with a publishData key; for {"publishData":[a]} one message
        // is built from index 0 and posted, while a missing key or a non-object top level throws
        // JsonFormatException.
        if (moJsonParser.parse(scriptOutput).isJsonObject()) {
            JsonObject scriptOutputInJson = moJsonParser.parse(scriptOutput).getAsJsonObject();
            if (scriptOutputInJson.has("publishData")) {
                JsonArray publishData = scriptOutputInJson.getAsJsonArray("publishData");
                for (int index = 0; index < publishData.size(); ++index) {
                    postMessage(ScriptPluginUtils.extractMessage(index, publishData, this.msSource));
                }
            } else {
                throw new JsonFormatException(String.format(MessageConstants.gsImproperJsonFormat, "publishData"));
            }
        } else {
            throw new JsonFormatException(MessageConstants.gsInvalidJson);
        }

    }

}
