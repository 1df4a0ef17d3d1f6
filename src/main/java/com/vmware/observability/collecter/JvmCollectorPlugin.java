/*
 * Collects JVM metrics from Java services over JMX and posts them as JSON messages on the
 * collector topic. At start it loads bean definitions from rows of the source table whose name
 * begins with jvm, along with the service-to-JMX-port map and the enabled jvm metric set from the
 * cache. On a MetricCollectionTask message it walks each listed service that has a JMX port: the
 * first such message only opens connectors, and later ones refresh the enabled set, read each
 * enabled bean's attributes and publish them. ServiceStateChange messages open a connector when a
 * service is running and close it when it stops. The helpers do not take a service argument; they
 * act on whichever service name was last stored in msCurrentServiceName.
 */
package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.management.GcInfo;
import com.vmware.observability.common.Cache;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Daemon;

import java.io.IOException;
import java.lang.management.MemoryUsage;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects metrics from the JMX attributes of java VMs.
 */
public class JvmCollectorPlugin extends Daemon {
    private static Log mLogger = LogFactory.getLog(JvmCollectorPlugin.class);

    public JvmCollectorPlugin() {
        super(mLogger);
    }

    /**
     * Inner class used to store the properties of an JvmBean.
     */
	class Jvm {
        /**
         * First column of the source row; it is matched against the enabled metric set and is also
         * the key for this bean's group in the published JSON.
         */
        String key;
        /**
         * JMX object name string, parsed with new ObjectName on every fetch.
         */
        String Bean;
        /**
         * Attribute names come from splitting the third column on commas with no trimming, so "a,
         * b" keeps a leading space on the second name.
         */
        String[] attributes;
    }


    /**
     * Any exception during setup is logged with the object's state and reported as a failed start
     * by returning false.
     */
    public boolean onStart() {
        try {
            // The Sqlite instance must be set before intializeJvmBeanData, which queries through
            // it.
            moSqlite = Sqlite.getInstance();
            moCache = Cache.getInstance();
            intializeJvmBeanData();
            moServiceToJMXPortMap = moCache.getJavaServicesJMXportMapping();
            
            // current set of metrics enabled
            moCurrentEnabledMetricSet = Cache.getInstance().getMetricsForSource("jvm");
            // Changed-metric timestamps are formatted in UTC, so the one-minute cutoff set in
            // execute is compared as UTC text.
            moSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
           
        } catch(Exception e) {
            Prints.printObjectState(JvmCollectorPlugin.class, this, mLogger);
            mLogger.error(e.getMessage(), e);
            
            return false;
        }

        return true;
    }


    public void onStop() {
    }


    public void register() {
    }


    public void unregister() {
    }


    public void execute() {
    }


    public void cleanup() {
    }


    public void deflate() {
    }

    /**
     * Fills moBeanToAttributeMapping from every source row whose name matches jvm%. A later row
     * with the same key replaces the earlier one, and a row with fewer than three columns throws
     * out of onStart.
     */
    void intializeJvmBeanData() throws SQLException {
        SQLResult rs = moSqlite.query(Constants.gsDefaultSqliteDbPath, "SELECT * from source where name LIKE ?",
                new Object[]{"jvm%"});
        while(rs.hasNext()) {
            ArrayList<String> row = rs.next();
            Jvm data = new Jvm();
            data.key = row.get(0);
            data.Bean = row.get(1);
            data.attributes = row.get(2).split(",");
            moBeanToAttributeMapping.put(row.get(0), data);
        }
    }

    /**
     * Routes a message by both topic and producer. The topic is compared case-sensitively and the
     * producer case-insensitively; any other combination is ignored.
     */
    public void execute(Message aoMessage) {
        // Recomputed for each message so getChangedMetrics asks for metrics changed since one
        // minute before this message arrived.
        moCalendarInstance = Calendar.getInstance();
	moCalendarInstance.add(Calendar.MINUTE , -1);
        if(aoMessage.getTopic().equals("MetricCollectionTask")
                && aoMessage.getProducer().equalsIgnoreCase("MonitorAndPidDispatcherPlugin")) {
            getServiceDataFromMessage(aoMessage.getMessage());
        }
	else if(aoMessage.getTopic().equals("ServiceStateChange")
                && aoMessage.getProducer().equalsIgnoreCase("ServiceStatusPlugin")) {
            // Only the first key of the state-change object is read, and its value must hold
            // serviceName and newstate.
            JsonObject moJsonObject = moJsonParser.parse(aoMessage.getMessage()).getAsJsonObject();
            String msJsonKey = moJsonObject.keySet().toArray()[0].toString();
            JsonObject metrics = moJsonObject.get(msJsonKey).getAsJsonObject();
            msCurrentServiceName = metrics.get("serviceName").getAsString();
            // Services without a JMX port in the map are ignored, whatever their state.
            if(moServiceToJMXPortMap.containsKey(msCurrentServiceName)) {
                String state = metrics.get("newstate").getAsString();
                if(state.equalsIgnoreCase("running")) {
                    prepareConnectionObjects();
                } 
		else if (state.equalsIgnoreCase("stopped")) {
                    // remove returns null when the service had no connector, and closeConnector
                    // ignores null. States other than running and stopped change nothing.
                    closeConnector(moServiceToJMXConnector.remove(msCurrentServiceName));
                }
            }
        }
	
    }


    /**
     *
     * @param jsonArrayOfObjects
     */
    private void getServiceDataFromMessage(String jsonArrayOfObjects) {
        // The payload must be a JSON array; anything else fails the cast and is logged by the
        // outer catch.
        try {
            JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
            Iterator<JsonElement> jsonIterator = jo.iterator();
            while(jsonIterator.hasNext()) {
                JsonObject jsonObject = jsonIterator.next().getAsJsonObject();
                msCurrentServiceName = jsonObject.get("serviceName").getAsString();
                if(!isJavaService()) {
                    continue;
                }
                // On the first task message each Java service only gets a connector and no metrics
                // are fetched, because there are no connections to read from yet.
                if(mbIsBootStrap) {
                    prepareConnectionObjects();
                    continue;
                }
                // A failure for one service is logged, and the remaining services in the array are
                // still processed.
                try {
		    moCurrentChangedMetricMap = getChangedMetrics();
		    // The enabled set is updated before fetching, so a metric enabled or disabled in the
		    // last minute takes effect in this same round.
		    updateEnabledMetrics(); 
                    fetchJvmMetrics();
                } catch(Exception e) {
                    mLogger.error(msCurrentServiceName + e.getMessage(), e);
                }
            }
        } catch(Exception e) {
            Prints.printObjectState(JvmCollectorPlugin.class, this, mLogger);
            mLogger.error(e.getMessage(), e);
        }
        // Cleared after the whole array, even if the outer catch ran, so the connect-only pass
        // happens for just one message.
        mbIsBootStrap = false;
    }


    /**
     *
     * @param beanName
     * @return @throws MalformedObjectNameException
     */
    HashMap<String, String> getAttrNameValueMap(String beanName) throws MalformedObjectNameException {
        // Flattens moAttributelist, which fetchJvmMetrics must fill just before this call, into
        // name/value strings. GC info yields three keys and memory usage four, all prefixed by the
        // bean's name property. For example, LastGcInfo on java.lang:type=GarbageCollector,name=PS
        // Scavenge gives PS_Scavenge.LastGcInfo.duration. HeapMemoryUsage on java.lang:type=Memory
        // has no name, so it gives HeapMemoryUsage.used. Composite values of any other type add
        // nothing.
        HashMap<String, String> attrNametoValueMap = new HashMap<>();
        for(Object fetchedAttribute: moAttributelist) {
            Attribute attr = (Attribute) fetchedAttribute;
            if(attr.getValue() instanceof CompositeData) {
                CompositeData compositeData = (CompositeData) attr.getValue();
                String prefix;
                if(compositeData.getCompositeType().getTypeName().contains("GcInfoCompositeType")) {
                    prefix = getPrefix(beanName);
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("duration").toString(),
                            Long.toString(GcInfo.from((CompositeData) attr.getValue()).getDuration()));
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("startTime").toString(),
                            Long.toString(GcInfo.from((CompositeData) attr.getValue()).getStartTime()));
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("endTime").toString(),
                            Long.toString(GcInfo.from((CompositeData) attr.getValue()).getEndTime()));
                } 
		else if(compositeData.getCompositeType().getTypeName().contains("MemoryUsage")) {
                    prefix = getPrefix(beanName);
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("commited").toString(),
                            Long.toString(MemoryUsage.from((CompositeData) attr.getValue()).getCommitted()));
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("init").toString(),
                            Long.toString(MemoryUsage.from((CompositeData) attr.getValue()).getInit()));
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("max").toString(),
                            Long.toString(MemoryUsage.from((CompositeData) attr.getValue()).getMax()));
                    attrNametoValueMap.put(new StringBuffer().append(prefix).append(attr.getName()).append(".")
                            .append("used").toString(),
                            Long.toString(MemoryUsage.from((CompositeData) attr.getValue()).getUsed()));
                }
            } 
	    else {
                // Simple values are keyed by the bare attribute name with no bean prefix.
                attrNametoValueMap.put(attr.getName(), attr.getValue().toString());
            }
        }

        return attrNametoValueMap;
    }


    /**
     * prepareConnectionObjects() is to create a connection with mbean server of java process
     */
    void prepareConnectionObjects() {
        try {
            HashMap credentialMap = new HashMap();
            String[] credentials = {moCache.getObservabilitySetting("jmxrole"),
                    moCache.getObservabilitySetting("jmxpassword")
            };
            credentialMap.put(JMXConnector.CREDENTIALS, credentials);
            JMXServiceURL serviceURL = new JMXServiceURL("rmi", "", 0,
                    "/jndi/rmi://localhost:" + moServiceToJMXPortMap.get(msCurrentServiceName) + "/jmxrmi");
            jmxConnector = JMXConnectorFactory.newJMXConnector(serviceURL, credentialMap);
            jmxConnector.connect();
            // put returns the connector previously held for this service, which is closed so that
            // a reconnect replaces it rather than keeping both open.
            closeConnector(moServiceToJMXConnector.put(msCurrentServiceName, jmxConnector));
        } 
	catch(IOException io) {
            // After a connection failure the service has no entry, so fetchJvmMetrics returns
            // early for it until a later connect succeeds.
            moServiceToJMXConnector.remove(msCurrentServiceName);
            mLogger.error(io.getMessage() + msCurrentServiceName, io);
        } 
	catch(Exception e) {
            mLogger.error(e.getMessage() + msCurrentServiceName, e);
        }
    }

    /**
     * Null is accepted and ignored. A close failure is logged rather than thrown, so callers carry
     * on.
     */
    private void closeConnector(JMXConnector connector) {
        if(connector == null) {
            return;
        }
        try {
            connector.close();
        } catch(IOException e) {
            mLogger.error(e.getMessage() + msCurrentServiceName, e);
        }
    }

    /**
     * True only when fetchJvmMetrics has recorded this bean as missing for the current service.
     * Entries are only ever added, so such a bean stays skipped for that service.
     */
    boolean isUnSupportedBean(String beanName) {
        try {
            return moUnSupportedBeanToServiceMap.keySet().contains(beanName) ?
                    moUnSupportedBeanToServiceMap.get(beanName).contains(msCurrentServiceName) : false;
        } 
	catch(NullPointerException ne) {
            return false;
        }
    }


    /**
     * fetchJvmMetrics() is to fetch JVm metrics from the mbean of the java process.
     */

    void fetchJvmMetrics() {
        // Reads every enabled bean for the current service into moBeantoAttrGroupMap, then
        // publishes. If no bean is enabled, a message is still published with only serviceName and
        // metricType under the service.
        try {
            moBeantoAttrGroupMap.clear();
            for(Map.Entry<String, Jvm> tableIter: moBeanToAttributeMapping.entrySet()) {
		if(!moCurrentEnabledMetricSet.contains(tableIter.getKey()))
			continue;
                // With no connector the method returns from inside the loop, so nothing is
                // published for this service.
                if(moServiceToJMXConnector.get(msCurrentServiceName) == null) {
                    return;
                }
                if(isUnSupportedBean(tableIter.getValue().Bean)) {
                    continue;
                }
                try {
                    moAttributelist = null;
                    moAttributelist = moServiceToJMXConnector.get(msCurrentServiceName).getMBeanServerConnection()
                            .getAttributes(new ObjectName(tableIter.getValue().Bean), tableIter.getValue().attributes);
                } 
		catch(InstanceNotFoundException e) {
                    if(moUnSupportedBeanToServiceMap.get(tableIter.getValue().Bean) == null) {
                        HashSet<String> serviceList = new HashSet<>();
                        serviceList.add(msCurrentServiceName);
                        moUnSupportedBeanToServiceMap.put(tableIter.getValue().Bean, serviceList);
                    } 
		    else {
                        moUnSupportedBeanToServiceMap.get(tableIter.getValue().Bean).add(msCurrentServiceName);
                    }
                    if(mLogger.isDebugEnabled()) {
                        mLogger.debug(msCurrentServiceName + e.getMessage(), e);
                    }
                    continue;
                }
                moBeantoAttrGroupMap.put(tableIter.getValue().key,
                        getAttrNameValueMap(tableIter.getValue().Bean));
            }
            // Any other failure, such as a malformed object name or a lost connection, skips
            // publishing for this service and is logged by the outer catch.
            publishMessage();
        } catch(Exception e) {
            mLogger.error(msCurrentServiceName + e.getMessage(), e);
        }
    }

    /**
     * Builds {"<service>": {<bean key>: {attr: value, ...}, "serviceName": ..., "metricType":
     * "JvmMetric"}, "epoch": "<millis>", "serviceName": ...}. The epoch is written as a string,
     * not a number.
     */
    void publishMessage() {
        final JsonObject finalJson = new JsonObject();
        final JsonElement jsonElement = moGsonobj.toJsonTree(moBeantoAttrGroupMap);
        jsonElement.getAsJsonObject().addProperty("serviceName", msCurrentServiceName);
        jsonElement.getAsJsonObject().addProperty("metricType", "JvmMetric");
        finalJson.add(msCurrentServiceName, jsonElement);
        finalJson.addProperty("epoch",
                Long.toString(Instant.now().toEpochMilli()));
	finalJson.addProperty("serviceName", msCurrentServiceName);
        postMessage(new Message() {{
            setMessage(finalJson.toString());
            setProducer("JVMCollectorPlugin");
            setTopics("collector");
        }});
    }

    boolean isJavaService() {
        return moServiceToJMXPortMap.containsKey(msCurrentServiceName);
    }

    /**
     * Uses the object name's name key, with spaces turned into underscores and a dot appended, so
     * "PS Scavenge" becomes "PS_Scavenge.". An object name without that key gives an empty prefix.
     */
    String getPrefix(String beanName) throws MalformedObjectNameException {
        String prefix = new ObjectName(beanName).getKeyProperty("name");
        if(prefix != null) {
            prefix = prefix.replace(' ', '_') + ".";
        } 
	else {
            prefix = "";
        }
        return prefix;
    }

    /**
     * get the list of changed metrics
     * @throws Exception when the cache class fails
     */
        private Hashtable<String, Integer> getChangedMetrics() throws Exception {
        // Relies on moCalendarInstance having been set by execute for the current message; the
        // cutoff is formatted as yyyy-MM-dd HH:mm:ss in UTC.
        return Cache.getInstance().getMetricsForSource("jvm",moSimpleDateFormat.format(moCalendarInstance.getTime()));
        }

    /**
     * Based on the changed metrics, updates the enabled metric set, removing the
     * disabled metrics and adding the enabled metrics.
     */
    private void updateEnabledMetrics() {
            // A value of 1 enables the metric; any other value removes it from the enabled set.
            for(Map.Entry<String, Integer> tableIter: moCurrentChangedMetricMap.entrySet()) {
                    if(tableIter.getValue() == 1) {
                            moCurrentEnabledMetricSet.add(tableIter.getKey());
                    }
                    else {
                            moCurrentEnabledMetricSet.remove(tableIter.getKey());
                    }
            }
    }

	// Service name to JMXConnector Mapping, this cache is going to be used to fetch metrics. 
    private HashMap<String, JMXConnector> moServiceToJMXConnector = new HashMap<>();

	// attribute for JMX metrics 
    private HashMap<String, Jvm> moBeanToAttributeMapping = new HashMap<>();
    /**
     * Service name to JMX port, loaded once at start; membership in it is what marks a service as
     * a Java service.
     */
    private HashMap<String, String> moServiceToJMXPortMap;
    
	//attribute to store fetched attributes for a java service
    private HashMap<String, HashMap<String, String>> moBeantoAttrGroupMap = new HashMap<>();

	//attribute to store unsupported beans and corresponding service for this service.
    private HashMap<String, HashSet<String>> moUnSupportedBeanToServiceMap = new HashMap<>();
    /**
     * True until the first MetricCollectionTask message has been handled.
     */
    boolean mbIsBootStrap = true;

	// Attribute list used to fetch all attributes from mbean server
    private AttributeList moAttributelist;
    /**
     * Service that the helper methods currently act on, set before each of them is called.
     */
    private String msCurrentServiceName;
    /**
     * Last connector created, whichever service it belongs to; the per-service map is what later
     * calls read from.
     */
    private JMXConnector jmxConnector;
    private Cache moCache;
    private Sqlite moSqlite;
    private static final JsonParser moJsonParser = new JsonParser();
    private Gson moGsonobj = new Gson();
    private Hashtable<String, Integer> moCurrentChangedMetricMap; 
    private HashSet<String> moCurrentEnabledMetricSet;
    private SimpleDateFormat moSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Calendar moCalendarInstance;
}
