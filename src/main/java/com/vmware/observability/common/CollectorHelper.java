/*
 * Reads metric text from /proc files for one metric source and wraps collected name/value pairs
 * into JSON for publishing, using the Cache singleton for configuration. init must run first: it
 * loads the source's file name, its comma-separated metric mapping, the set of enabled metrics and
 * the refresh interval. Each collectMetric or collectSystemMetric call counts toward that
 * interval; when it is reached, metrics changed since a cutoff time are re-read and added to or
 * removed from the enabled set. The map returned by getMetricMap is the same one the prepare
 * methods stamp with epoch and metric type and serialise, so whatever is put into it between calls
 * is published.
 */
package com.vmware.observability.common;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vmware.stellar.common.Prints;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectorHelper {
    /**
     * pid of the process being collected, taken as a string from the last JSON passed to
     * updateMetricColMap; null until then.
     */
    private  String msCurrentpid;
    private  HashMap<String, String> moMetricKeyMap = new HashMap<String, String>();
    /**
     * Built by Arrays.asList over the split mapping, so it is fixed-size: adding or removing
     * through the getter throws UnsupportedOperationException.
     */
    private List<String> moMappingMetricList;
    private  HashMap<String, JsonObject> moMetricJSONMap = 
            new HashMap<String, JsonObject>();
    private String msfilename;
    private String msCurrentServiceName;
    private  ArrayList<JsonObject> moMetricJSONList = new ArrayList<JsonObject>();
    private  final static Gson moGsonobj = new Gson();
    private String msMetricType;
    private static Log mLogger = LogFactory.getLog(CollectorHelper.class);
    /**
     * Shared output map, never cleared here, so keys from earlier calls stay and epoch, pid,
     * serviceName and metricType are overwritten on each prepare call.
     */
    private  HashMap<String, String> moMetricMap = new HashMap<String, String>();
    private Cache moCache;
    private Hashtable<String, Integer> moCurrentChangedMetricMap;
    private HashSet<String> moCurrentEnabledMetricSet;
    private SimpleDateFormat moSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Cutoff clock captured at construction; init moves it back one minute and each
     * collectSystemMetric call moves it back five more.
     */
    private Calendar moCalendarInstance = Calendar.getInstance();
    private int miSyncEnableMetricIntervalTime;
    private int miSyncEnableMetricCounter;

    
    public String collectMetric(JsonObject jsondata) throws Exception {
         updateMetricColMap(jsondata);
         StringBuffer file = new StringBuffer();
         file.append("/proc/");
         file.append(msCurrentpid);
         file.append("/");
         file.append(msfilename);
         try{
            return readFileToString(file.toString());
         }catch(Exception e){
             Prints.printObjectState(CollectorHelper.class, this, mLogger);
             mLogger.error(e);
             return null;
         }

         }
    
    
    public void  updateMetricColMap(JsonObject jsondata) throws Exception{
        if (mLogger.isTraceEnabled()) {
            mLogger.trace("Metric Info :" + jsondata);
        }
        //updating Enabled metric list after every SYNC_ENABLE_METRIC_TIME calls
         if( ++miSyncEnableMetricCounter % miSyncEnableMetricIntervalTime == 0){
             miSyncEnableMetricCounter = 0;
             moCurrentChangedMetricMap = getChangedMetrics();
             updateEnabledMetrics();
         }
         
        // jsondata must hold "pid" and "serviceName"; for a missing key Gson's get returns null
        // and getAsString throws.
        msCurrentpid = jsondata.get("pid").getAsString();
        msCurrentServiceName = jsondata.get("serviceName").getAsString();
        
       return;
    }
    
    
    public String prepareDatatoPublish(){
        String finalJson;
        
        
        // epoch is milliseconds, stored as a string. Output shape: {"<serviceName>": {...metrics,
        // "epoch", "serviceName", "pid", "metricType"}}.
        moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
        moMetricMap.put("serviceName", msCurrentServiceName);
        moMetricMap.put("pid", msCurrentpid);
        moMetricMap.put("metricType", msMetricType);
        
        
        // Generate final Json from collected metric
        JsonObject finalJson1 = new JsonObject();
        finalJson1.add(msCurrentServiceName, moGsonobj.toJsonTree(moMetricMap));
        finalJson = finalJson1.toString();
        
         return finalJson;
    }
    
    /**
     * Every line, the last included, gets a trailing newline, so lines "a" and "b" give "a\nb\n"
     * and an empty file gives ""; the reader is closed in finally even when reading fails.
     */
    public  String readFileToString(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new  FileReader(fileName));
        try {
          StringBuilder sb = new StringBuilder();
          String line = br.readLine();
          while (line != null) {
            sb.append(line);
            sb.append("\n");
            line = br.readLine();
          }
          return sb.toString();
        } finally {
          br.close();
        }
      }
    
    
    /**
     * Throws when the source has no row; SYNC_ENABLE_METRIC_TIME must parse as a short.
     */
    public  void init(String metricType) throws Exception{
        
        mLogger.info(LogMessageConstants.gsLogInvokingInit + "/observability.properties");
        msMetricType = metricType;
        
        moCache = Cache.getInstance();
        
        
        AbstractMap.SimpleEntry<String, String> values = moCache.getSourceMapping(msMetricType);
        if( values == null)
        throw new Exception("Initialization failure : Source Metric does not exist in database");
       
        //Get the set of metric names that are enabled for observation from db
        moCurrentEnabledMetricSet = getEnabledMetrics();
        // The location column names the /proc file; the mapping column is split on commas without
        // trimming, e.g. "a,b,c" becomes [a, b, c].
        msfilename = values.getKey();
        String mapping = values.getValue();
        String list[] = mapping.split(",");
        moMappingMetricList = Arrays.asList(list);
        moSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        moCalendarInstance.add(Calendar.MINUTE, -1);
        miSyncEnableMetricCounter = 0;
        miSyncEnableMetricIntervalTime = Short.parseShort(moCache.getObservabilitySetting("SYNC_ENABLE_METRIC_TIME"));
        
    }
    
    
    /**
     * Multiplies the interval by the count of services with status "1", e.g. 10 × 3 = 30; it must
     * follow init, and each call multiplies again.
     */
    public void updateServiceSyncEnableTime() throws Exception {
        miSyncEnableMetricIntervalTime = miSyncEnableMetricIntervalTime
                * Cache.getInstance().getServicesCount("1");  
    }
    
    
    public String collectSystemMetric() throws Exception {
        
        // After n calls the changed-metrics query looks back 1 + 5n minutes from construction
        // time.
        moCalendarInstance.add(Calendar.MINUTE, -5);
        //updating Enabled metric list after every SYNC_ENABLE_METRIC_TIME calls
        if(++miSyncEnableMetricCounter % miSyncEnableMetricIntervalTime == 0){
            miSyncEnableMetricCounter = 0;
            moCurrentChangedMetricMap = getChangedMetrics();
            updateEnabledMetrics();
        }
        try{
           return readFileToString(String.format("%s%s%s", "/proc/","/",msfilename));
        }catch(Exception e){
            Prints.printObjectState(CollectorHelper.class, this, mLogger);
            mLogger.error(e);
            return null;
        }
    }
    
    public String prepareSystemDataToPublish( ){
        
        String finalJson;
        
        moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
        moMetricMap.put("metricType", msMetricType);
        
        JsonObject finalJson1 = new JsonObject();
        finalJson1.add("system", moGsonobj.toJsonTree(moMetricMap));
        finalJson = finalJson1.toString();
        return finalJson;
    }
    
    /**
     * Nests the metric map under key with epoch and metricType beside it, e.g. key "cpu" gives
     * {"system":{"cpu":{...},"epoch":"...","metricType":"..."}}; unlike the other prepare methods
     * it does not write into moMetricMap.
     */
    public String prepareSystemDataToPublishFromJson(String key){
        
        String finalJson;
        JsonObject placeHolder;
        
        placeHolder = new JsonObject();
        
        placeHolder.add(key, moGsonobj.toJsonTree(moMetricMap));
        placeHolder.addProperty("epoch", Long.toString(Instant.now().toEpochMilli()));
        placeHolder.addProperty("metricType", msMetricType);
       
        JsonObject finalJson1 = new JsonObject();
        finalJson1.add("system", placeHolder);
        finalJson = finalJson1.toString();
        return finalJson;
    }
    
    /**
     * Same output as prepareSystemDataToPublish: stamps the shared map and wraps it under
     * "system".
     */
    public String prepareSystemColDataToPublish( ){
        
        String finalJson;
        
        moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
        moMetricMap.put("metricType", msMetricType);
        
        JsonObject finalJson1 = new JsonObject();
        finalJson1.add("system", moGsonobj.toJsonTree(moMetricMap));
        finalJson = finalJson1.toString();
        return finalJson;
    }
    
    /**
     * Returns name to status for this source's metrics whose updatedon is after the cutoff,
     * formatted in UTC as "yyyy-MM-dd HH:mm:ss".
     */
    private Hashtable<String, Integer> getChangedMetrics() throws Exception{
        return Cache.getInstance().getMetricsForSource(msMetricType ,
                moSimpleDateFormat.format(moCalendarInstance.getTime()));
    }
    
    
    private HashSet<String> getEnabledMetrics() throws Exception{
        return Cache.getInstance().getMetricsForSource(msMetricType);
    }
    
    
    /**
     * Status 1 adds the metric to the enabled set and any other status removes it; needs init to
     * have loaded the set and a refresh to have filled the changed map.
     */
    private void updateEnabledMetrics(){
        
        if( mLogger.isDebugEnabled() )
            mLogger.debug("moCurrentChangedMetricMap size :" + moCurrentChangedMetricMap.size());
        for ( Map.Entry<String, Integer>  tableIter : moCurrentChangedMetricMap.entrySet() ){
            if (tableIter.getValue() == 1) {
                if( mLogger.isDebugEnabled() )
                    mLogger.debug(" ENABLED " + tableIter.getKey() + " size : " + moCurrentEnabledMetricSet.size());
                moCurrentEnabledMetricSet.add(tableIter.getKey());
            } else {
                if( mLogger.isDebugEnabled() )
                    mLogger.debug(" DISABLED " + tableIter.getKey() + " size : " + moCurrentEnabledMetricSet.size());
                moCurrentEnabledMetricSet.remove(tableIter.getKey());
            }
        }
    }
    
    public String getFileName(){
        return msfilename;
    }
    
    public List<String> getMappingMetricList(){
        return moMappingMetricList;
    }
    public String getCurrentPid(){
        return msCurrentpid;
    }
    
    /**
     * Returns the live map, so entries a caller puts in appear in the next prepare call.
     */
    public  HashMap<String, String> getMetricMap(){
        return moMetricMap;
    }
    
    public  HashMap<String, JsonObject> getMetricJSONMap(){
        return moMetricJSONMap;
    }
    
    public  ArrayList<JsonObject> getMetricJSONList(){
        return moMetricJSONList;
    }
    
    public Hashtable<String, Integer> getCurrentChangedMetricMap(){
        return moCurrentChangedMetricMap;
    }
    
    public HashSet<String> getCurrentEnabledMetricSet(){
        return moCurrentEnabledMetricSet;
    }
    
}
