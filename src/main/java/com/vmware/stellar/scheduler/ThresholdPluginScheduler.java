/*
 * Routes published messages to threshold plugins as a Daemon. onStart reads each threshold
 * plugin's threshold entries and groups them first by "source.topic", then by dotted key path,
 * each entry carrying a Comparator built from its operator, limit and value type. execute(Message)
 * looks up the message's producer and topic, parses the payload as a JSON object, and walks each
 * key path down to the object that holds the last key. Each comparator then tests that value, and
 * valueAt is invoked reflectively on the plugin for every comparison that holds. The map is filled
 * only in onStart, so messages handled before it find no entries.
 */
package com.vmware.stellar.scheduler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThresholdPluginScheduler extends Daemon {

    /**
     * Keys are built as source + "." + topic, matching the producer + "." + topic lookup in
     * execute(Message).
     */
    private HashMap<String, LinkedList<ThresholdPluginInfo>> mhMapSrcTopicPluginInfo;
    private JsonParser mJsonParser;


    /**
     * Both sides are parsed as the configured type on every comparison. For example, operator
     * ">=", limit "80" and payload value 85 give 85 >= 80, which is true. A payload value of
     * "85.5" under type "int" throws NumberFormatException, which the caller catches and logs.
     */
    private class Comparator {

        private String mOperator;
        private JsonElement mRhs;
        private String mValueType;

        public Comparator(String operator, JsonElement rhs, String valueType) {

            mOperator = operator;
            mRhs = rhs;
            // A missing valueType defaults to integer comparison.
            if(valueType == null)
                mValueType = "int";
            else
                mValueType = valueType;
        }

        public boolean compare(JsonElement lhs) throws Exception{
            
            // Type names are matched case-sensitively; any type other than "int" or "float" never
            // matches.
            if(mValueType.equals("int"))
                return apply(Integer.parseInt(lhs.getAsString()));
            else if(mValueType.equals("float"))
                return apply(Float.parseFloat(lhs.getAsString()));
            else
                return false;
            
        }
        private boolean apply(int lhsValue) {
            
            int rhsValue = Integer.parseInt(mRhs.getAsString());

            mLogger.info(lhsValue + " " + mOperator + " " + rhsValue);

            // Only >, <, >= and <= are recognised; any other operator string, such as "==", yields
            // false.
            if (mOperator.equals(">"))
                return lhsValue > rhsValue;
            else if(mOperator.equals("<"))
                return lhsValue < rhsValue;
            else if(mOperator.equals(">="))
                return lhsValue >= rhsValue;
            else if(mOperator.equals("<="))
                return lhsValue <= rhsValue;
            else
                return false;
        }

        private boolean apply (float lhsValue) 
        {
            float rhsValue = Float.parseFloat(mRhs.getAsString());

            mLogger.info(lhsValue + " " + mOperator + " " + rhsValue);

            if (mOperator.equals(">"))
                return lhsValue > rhsValue;
            else if(mOperator.equals("<"))
                return lhsValue < rhsValue;
            else if(mOperator.equals(">="))
                return lhsValue >= rhsValue;
            else if(mOperator.equals("<="))
                return lhsValue <= rhsValue;
            else
                return false;
        }
    }

    /**
     * One threshold entry: the condition to test and the plugin to notify when it holds.
     */
    private class ThresholdPluginObject 
    {
        public Comparator rhsComparator;
        public PluginInstance thresholdPlugin;
    }

    /**
     * Groups every entry under one source.topic that shares the same key path, so the path is
     * walked once per message for all of them.
     */
    private class ThresholdPluginInfo
    {
        public String[] parsedKey;
        public LinkedList<ThresholdPluginObject> lstThresholdPlugins;
    }
	
	private static Log mLogger = LogFactory.getLog(ThresholdPluginScheduler.class);
    
    /**
     * Hands the class logger to the Daemon base class.
     */
    public ThresholdPluginScheduler() {
        super(mLogger);
        mhMapSrcTopicPluginInfo = new HashMap<String, LinkedList<ThresholdPluginInfo>>();
        mJsonParser = new JsonParser();
    }

    @Override
    public void register() {
        
    }

    @Override
    public void unregister() {
        
    }

    @Override
    public void cleanup() {
        
    }

	/**
     * Loads the source.topic to threshold plugin mapping; always reports success.
     */
	@Override
    public boolean onStart() {
        mLogger.info("Invoking onStart");
        loadThresholdPluginInfo();
        return true;
    }

	@Override
    public void onStop() {
        
    }

	@Override
    public void deflate() {
        
    }

	@Override
    protected void execute() {
        // The message-less execute only writes a debug line.
        if(mLogger.isDebugEnabled())
            mLogger.debug("Processing execute");
    }

	@Override
    protected void execute(Message message) throws Exception{

        if(message != null) {

            List<ThresholdPluginInfo> lstTPInfo = mhMapSrcTopicPluginInfo.get(message.getProducer() + "." + message.getTopic());
            if(lstTPInfo != null) {
                mLogger.info("Found threshold plugins configured for SRC.TOPIC => " + message.getProducer() + "." + message.getTopic() + " and payload: " + message.getMessage());

                // The parse and the cast sit outside the per-entry try, so a payload that is not a
                // JSON object throws out of execute.
                JsonObject jsonMsg = (JsonObject) mJsonParser.parse(message.getMessage());
                
                for(ThresholdPluginInfo pluginInfo : lstTPInfo) {

                    try{
                        JsonObject valueObject = getThresholdMsgValue(jsonMsg, pluginInfo);
                        if(valueObject != null) {
                            // The walker returns the parent of the last key, so get(type) reads
                            // the leaf. With key path "stats.cpu.load", it returns the "cpu"
                            // object, and get("load") reads the value.
                            String type = pluginInfo.parsedKey[pluginInfo.parsedKey.length - 1];
                            checkAndInvokeThresholdPlugins(type, valueObject.get(type), pluginInfo.lstThresholdPlugins, message);
                        }
                        else {
                            mLogger.info("Threshold key: [" + String.join(".", pluginInfo.parsedKey) + "] did not map to a value in the message payload");
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                mLogger.info("No threshold plugins configured for source: " + message.getProducer() + " and topic: " + message.getTopic());
            }
        }
        else {
            mLogger.info("Message received is null");
        }
    }

    /**
     * Descends one key at a time through nested objects and returns null when a key is missing or
     * a non-object appears before the last key. If the last key itself names an object, the walk
     * descends into it, so the later get(type) looks for that key inside the object and usually
     * finds nothing.
     */
    private JsonObject getThresholdMsgValue(JsonObject jsonMsg, ThresholdPluginInfo pluginInfo) {

        JsonObject valueObject = null;
        if(jsonMsg != null) {

            // For a JsonObject, Gson returns the same object here, so the walk starts at the
            // payload root.
            valueObject = jsonMsg.getAsJsonObject();
            
            if(valueObject != null) {
                
                mLogger.debug("JSON Object of message: "+ valueObject.toString());
                // With a one-segment path such as "load", the first element is already the leaf,
                // and the root object is returned.
                for(int index = 0; index < pluginInfo.parsedKey.length; index++) {
                
                    String keyTag = pluginInfo.parsedKey[index];
                    JsonElement jElem = valueObject.get(keyTag);

                    if (jElem != null){ 

                        if(!jElem.isJsonObject()) { 

                            if(index < pluginInfo.parsedKey.length - 1) {

                                // we have an array or primitive where still tags exist
                                valueObject = null;
                                break;
                            }
                            else {

                                // Found a leaf - return value to caller
                                break;
                            }
                        }
                        else
                            valueObject = jElem.getAsJsonObject();
                    }
                    else { 
                        valueObject = null;
                        break; 
                    } 
                }
            }
        }
        return valueObject;
    }

    /**
     * Each entry runs inside its own try, so one failing comparison or plugin call does not stop
     * the remaining entries.
     */
    private void checkAndInvokeThresholdPlugins(String type, JsonElement thrKeyValue, List<ThresholdPluginObject> lstTPInstances, Message message) {

        if(thrKeyValue == null)
        {
            mLogger.info("Threshold type does not map to any value in the payload");
            return;
        }

        mLogger.info("Checking possible threshold violations");
        for(ThresholdPluginObject pluginObject : lstTPInstances) {

            try {
                // check the rhs -- lhs condition
                if(pluginObject.rhsComparator.compare(thrKeyValue) == true)
                {
                    mLogger.info("Threshold violated. Executing threshold plugin");

                    Method function = pluginObject.thresholdPlugin.getMethod(Enums.EnumPluginMethods.valueAt);
                    if(function != null) {

                        if(pluginObject.thresholdPlugin != null) {

                            // The arguments are the plugin name, producer, topic, leaf key, value
                            // type, the raw JsonElement and the literal "units". A plugin whose
                            // valueAt signature differs makes invoke throw, and the catch below
                            // logs it.
                            function.invoke(pluginObject.thresholdPlugin.getPluginClassObject(), 
                                        pluginObject.thresholdPlugin.getPluginName(), message.getProducer(), message.getTopic(), type, pluginObject.rhsComparator.mValueType, thrKeyValue, "units");
                        }
                        else {

                            mLogger.error("Threshold plugin object is null");
                        }
                    }
                    else {

                        mLogger.error("Function pointer is null");
                    }
                }
                else {

                    mLogger.debug("Threshold comparison not eligible for plugin " + pluginObject.thresholdPlugin.getPluginName());
                }
            }
            catch(Exception e) {

                mLogger.error("Exception occurred while executing threshold plugin");
                mLogger.error(e);
            }
        }
    }
    
    private void loadThresholdPluginInfo() {
        
        mLogger.info("Loading threshold plugins information");

        try {
            // Every entry needs "source", "topic", "operand", "value" and "pathToKey"; "valueType"
            // is optional.
            PluginManager pluginMgr = PluginManager.getInstance();

            // Get scheduling list for threshold plugins
            List<PluginInstance> thresholdPluginLst = pluginMgr.getThresholdTypeList();

            if(thresholdPluginLst != null && thresholdPluginLst.size() != 0) {
                
                 for (PluginInstance thresPlugin : thresholdPluginLst) {
                    
                    mLogger.info("Processing threshold plugin: " + thresPlugin.getPluginName());
                    JsonArray services = thresPlugin.getThresholdDataArray();
                    for(JsonElement service : services)
                    {
                        try {
                        JsonObject thresholdData = service.getAsJsonObject();
            
                        // get src.topic
                        String srcTopic = String.format("%s.%s",thresholdData.get("source").getAsString(), thresholdData.get("topic").getAsString());

                        // Entries from different plugins that share a source.topic accumulate in
                        // the same list.
                        LinkedList<ThresholdPluginInfo> lstTPI = mhMapSrcTopicPluginInfo.get(srcTopic);
                        if(lstTPI == null) {

                            lstTPI = new LinkedList<ThresholdPluginInfo>();   
                        }

                        insertThresholdPluginObject(thresholdData, thresPlugin, lstTPI);
                        mhMapSrcTopicPluginInfo.put(srcTopic, lstTPI);
                        }
                        catch(Exception e) {
                            // A missing required field throws while reading that entry, so only
                            // that entry is skipped and the others still load.
                            mLogger.error("Exception occurred while loading a threshold entry of plugin: " + thresPlugin.getPluginName());
                            mLogger.error(e);
                        }
                    }
                }
            }
            else {

                mLogger.warn("No threshold plugins configured.");
            }
        }
        catch(Exception e) {

            mLogger.error("Exception occurred while loading threshold plugins");
            e.printStackTrace();
        }
    }

    /**
     * Entries whose pathToKey matches an existing group join it. For example, two entries on
     * "stats.cpu", one with "> 80" and one with "> 95", share a single group and are both tested
     * on each message.
     */
    private void insertThresholdPluginObject(JsonObject thresholdData, PluginInstance thresPlugin, LinkedList<ThresholdPluginInfo> lstTPI) 
    {
        ThresholdPluginObject thresPObject = new ThresholdPluginObject();
        // A missing valueType falls back to the comparator's default
        String valueType = thresholdData.has("valueType") ? thresholdData.get("valueType").getAsString() : null;
        // "operand" supplies the operator, and "value" is stored unparsed until comparison time.
        thresPObject.rhsComparator =  new Comparator(thresholdData.get("operand").getAsString(), thresholdData.get("value"), valueType);
        thresPObject.thresholdPlugin =  thresPlugin;

        String pathToKey = thresholdData.get("pathToKey").getAsString();
        mLogger.info("Processing Key: [" + pathToKey + "] of threshold plugin");
                            
        for(ThresholdPluginInfo thresPluginInfo : lstTPI) {

            if(String.join(".", thresPluginInfo.parsedKey).equals(pathToKey)) {

                thresPluginInfo.lstThresholdPlugins.add(thresPObject);
                return;
            }
        }

        ThresholdPluginInfo thresPluginInfo = new ThresholdPluginInfo();
        // The dot is escaped because split takes a regular expression; "stats.cpu" becomes
        // ["stats", "cpu"].
        thresPluginInfo.parsedKey = pathToKey.split("\\.");
        thresPluginInfo.lstThresholdPlugins = new LinkedList<ThresholdPluginObject>();
        thresPluginInfo.lstThresholdPlugins.add(thresPObject);
        lstTPI.add(thresPluginInfo);
    }
}
