/*
 * Runs an external shell script as a threshold plugin: register, unregister and cleanup call the
 * script function of the same name and log its output, and valueAt hands every reported value to
 * the script as arguments. setScript must be called first, or each call throws
 * SubProcessException.
 */
package com.vmware.stellar.subprocess;

import com.vmware.stellar.common.Enums;
import com.vmware.stellar.plugin.Threshold;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThresholdScriptPlugin extends Threshold {

    private SubProcess moSubProcess;
    private static Log mLogger = LogFactory.getLog(SubProcess.class);

    public ThresholdScriptPlugin() {
        moSubProcess = new SubProcess();
    }

    public void setScript(String args) throws IOException, SubProcessException {
        moSubProcess.setScriptContent(args);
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
    public void valueAt(String name, String source, String topic, String type, String valueType, Object value,
            String unit) throws Exception {

        // The function name and each argument are single-quoted, so spaces or quotes stay one
        // word; a value 3.5 arrives as the word 3.5, and a null value throws NullPointerException
        // before the script runs.
        mLogger.info(moSubProcess.executeMethodWithArgs(Enums.EnumScriptPluginMethods.VALUEAT.value(), name, source,
                topic, type, valueType, value.toString(), unit));
    }
}
