/*
 * Declares the abstract callback threshold plugins implement; its seven parameters match the
 * fields PluginValidator requires in each thresholddata entry.
 */
package com.vmware.stellar.plugin;

public abstract class Threshold extends Plugin {

    public abstract void valueAt(String source,
                                 String topic,
                                 String pathToKey,
                                 String valueType,
                                 String unit,
                                 Object value,
                                 String operand)
            throws Exception;
}
