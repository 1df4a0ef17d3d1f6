/*
 * A daemon that turns incoming metric messages into resource-usage and health messages. onStart
 * reads metric definitions and per-service limits from SQLite into maps keyed by source topic,
 * metric name and service. execute(Message) finds the metrics for a message's producer and topic
 * and computes each value, either by walking a dotted JSON path or by invoking a derivation
 * method. It passes each value to the matching Knowledge in evaluate, which posts a usage message
 * and, when the state changes, a health message. execute() periodically refreshes from the cache
 * which output fields are enabled, and "limit" messages reset service limits at runtime.
 */
package com.vmware.observability.observer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.observability.observer.knowledge.Knowledge;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Daemon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Observer extends Daemon {
	private static Log moLogger = LogFactory.getLog(Observer.class);
	
	private JsonParser moParser;
	
	/**
	 * Maps a service name (or "system") to metric name and then to that pair's Knowledge.
	 * loadServiceMetrics, loadSystemMetrics and loadDynamicServiceLimits fill it, and evaluate
	 * reads it.
	 */
	private HashMap<String, HashMap<String, Knowledge>> mhmKnowledgeMap;
	/**
	 * Keys are "producer.topic" strings as stored in the sourceTopic column; execute(Message)
	 * builds its lookup key in the same form.
	 */
	private HashMap<String, HashSet<String>> mhmSourceTopicToMetrics;
    /**
     * Names of output fields, such as "usage" or "health", that populateEnabledMetric is allowed
     * to copy into outgoing messages.
     */
    private HashSet <String> mhsCurrentEnabledMetricSet;
	private HashMap<String, MetricDetails> mhmMetricDetails;
	/**
	 * Maps a key found in a "limit" message to the metric whose limits that key sets.
	 */
	private HashMap<String, String> mhMaxMetricToMetricMap;
	private Cache moCache;
	private String msSourceName;
	
	/**
	 * Zero means no sync has happened yet, which forces a sync on the first execute() call.
	 */
	private long mlSyncEnabledMetricLastRun = 0;
	private long mlRunTime = 0;
	private int miSyncEnabledMetricIntervalTime;
	
	/**
	 * Maps a field name to its flag: 1 enables the field and any other value disables it. It holds
	 * the changes reported since the previous sync.
	 */
	private Hashtable <String, Integer> mhtCurrentChangedMetricMap;
	/**
	 * Formats the last sync time in UTC for the cache query.
	 */
	private SimpleDateFormat moSimpleDateFormat;
	private static final Gson moGsonobj = new Gson();

	/**
	 * Lower numbers are milder states, and getHealthState relies on that when it compares them.
	 * The string form is what health messages carry.
	 */
	public enum HealthState {
		HEALTHY(0, "0"),
		TRENDING_UNHEALTHY(1, "1"),		
		UNHEALTHY(2, "2");
		
		private short mshState;
		private String msState;
		
		HealthState(int state, String stateStr) {
			mshState = (short) state;
			msState = stateStr;
		}
		
		public short getState() {
			return mshState;
		}
		
		public String getStateString() {
			return msState;
		}		
	}
	
	public Observer() {
		super(moLogger);
		moParser = new JsonParser();
		mhmKnowledgeMap = new HashMap<String, HashMap<String, Knowledge>>();
		mhmSourceTopicToMetrics = new HashMap<String, HashSet<String>>();
		mhmMetricDetails = new HashMap<String, MetricDetails>();
		mhMaxMetricToMetricMap = new HashMap<String, String>();
        mhsCurrentEnabledMetricSet = new HashSet<String>();
		mhtCurrentChangedMetricMap = new Hashtable <String, Integer>();
		moSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		moSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		msSourceName = "observer_plugin";
	}
	
	public void setSourceName(String sourceName) {
		msSourceName = sourceName;
	}
	
	@Override
	public void register() throws Exception {	
	}
	
	@Override
	public void unregister() throws Exception {			
	}
	
	@Override
	public void cleanup() throws Exception {	
	}
	
	private void initializeMetricMaxLimitMetricMap() {
		mhMaxMetricToMetricMap.put("Max_open_files", "FDSize");
	}
	
    private HashSet <String> getEnabledMetrics() throws SQLException {
        return moCache.getMetricsForSource("observer");
    }
    
    /**
     * The steps run in a fixed order: the cache handle and derivative methods first, then the
     * enabled fields and the sync interval, and the metric tables last. Any exception thrown along
     * the way ends onStart.
     */
    @Override
	public boolean onStart() throws Exception {
		//Setting the cache handler. As the oCache handler will be ready by now.
		moCache = Cache.getInstance();

		DerivativeMethods.init();
		
		//Adding metric which sets the max limit of metric to the max limit of particular service.
		initializeMetricMaxLimitMetricMap();
        mhsCurrentEnabledMetricSet = getEnabledMetrics();
        // The setting is a number of seconds and must parse as a short.
        miSyncEnabledMetricIntervalTime = Short.parseShort(moCache.getObservabilitySetting("SYNC_ENABLE_METRIC_TIME"));
		// Topics this plugin consumes.
		HashSet<String> consumeTopicsSet = getConsumeTopics();
		
		if (consumeTopicsSet == null || consumeTopicsSet.isEmpty()) {
			return false;
		}
		
		// For example, the topics a.x and b.y become "a.x","b.y", which is placed inside the SQL
		// IN clauses.
		String consumeTopics = getQuotedString(consumeTopicsSet);
		
		moLogger.info(String.format(LogMessageConstants.gsListeningTopics,  consumeTopics));
		// Service metrics load first. loadSystemMetrics then reuses the "system" entry of the
		// knowledge map or creates it.
		loadServiceMetrics(consumeTopics);
		loadSystemMetrics(consumeTopics);

		return true;
	}
	
	@Override
	public void onStop() throws Exception {
		moParser = null;
		mhmKnowledgeMap = null;
		mhmMetricDetails = null;
		mhmSourceTopicToMetrics = null;
	}
	
	@Override
	public void deflate() throws Exception {
	
	}
	
	
	@Override
	protected void execute() throws Exception {

		mlRunTime = System.currentTimeMillis();
		// The interval is in seconds. With an interval of 60 and the last run at T, the next sync
		// happens on the first call after T + 60000 ms.
		if(mlSyncEnabledMetricLastRun == 0 || 
				(mlSyncEnabledMetricLastRun+ (miSyncEnabledMetricIntervalTime*1000)) < mlRunTime) {
			
			mhtCurrentChangedMetricMap = getChangedMetrics();
			updateEnabledMetrics();
			mlSyncEnabledMetricLastRun = mlRunTime;
		}
	}
	
	private Hashtable<String, Integer> getChangedMetrics() throws SQLException  {
		return moCache.getMetricsForSource("observer", 
				moSimpleDateFormat.format(mlSyncEnabledMetricLastRun));
	}
	
	private void updateEnabledMetrics() {
		
		if (moLogger.isDebugEnabled()) {
			moLogger.debug(String.format(MessageConstants.gsChangedMetricCount,mhtCurrentChangedMetricMap.size()));
		}
		
		for (Map.Entry<String,Integer> tableIter : mhtCurrentChangedMetricMap.entrySet()) {
			// The flag is compared as an Integer unboxed to int, so a null flag would throw here.
			if (tableIter.getValue() == 1) {
				this.mhsCurrentEnabledMetricSet.add(tableIter.getKey());
				if (moLogger.isDebugEnabled()) {
					moLogger.debug(String.format(MessageConstants.gsEnabledMetric,tableIter.getKey()));
					moLogger.debug(String.format(MessageConstants.gsUpdatedEnabledMetricsCount,mhsCurrentEnabledMetricSet.size()));
				}
			} else {
				this.mhsCurrentEnabledMetricSet.remove(tableIter.getKey());
				if (moLogger.isDebugEnabled()) {
					moLogger.debug(String.format(MessageConstants.gsDisabledMetric,tableIter.getKey()));
					moLogger.debug(String.format(MessageConstants.gsUpdatedEnabledMetricsCount,mhsCurrentEnabledMetricSet.size()));
				}
			}
		}
	}
	
	/**
	 * The set must not be empty: deleteCharAt(-1) would throw. onStart checks for this before
	 * calling.
	 */
	private static String getQuotedString(Set<String> set) {
		String format = "\"%s\",";
		StringBuilder stringBuilder = new StringBuilder();
		for(String str : set) {
			stringBuilder.append(String.format(format, str));
		}
		
		//Remove the trailing , in the string
		stringBuilder.deleteCharAt(stringBuilder.length()-1);
		return stringBuilder.toString();
	}
	
	/**
	 * The message has the shape {service: {key: value, ...}}, and only the first top-level key is
	 * used. For each key listed in mhMaxMetricToMetricMap, the service is added to the target
	 * metric's services, so its later messages get evaluated. Its Knowledge is then created or
	 * updated. For example, Max_open_files 1024 sets FDSize to threshold 1024, cutoff 972.8 and
	 * max limit 1024. If the target metric was not loaded, getServices throws and the caller logs
	 * the error.
	 */
	private void loadDynamicServiceLimits(String message) throws Exception {
		JsonObject messageObject = (JsonObject)moParser.parse(message);
		String service = messageObject.keySet().toArray()[0].toString();
		JsonObject valueObject = messageObject.get(service).getAsJsonObject();
	
		for(Map.Entry<String, JsonElement> entry: valueObject.entrySet()) {
			String key = entry.getKey();
			
			if (!mhMaxMetricToMetricMap.containsKey(key)) {
				continue;
			}
			
			Double val = entry.getValue().getAsDouble();
			
			String metric = mhMaxMetricToMetricMap.get(key);
			MetricDetails metricDetails = mhmMetricDetails.get(metric);
			
			HashSet<String> serviceSet = metricDetails.getServices();
			serviceSet.add(service);
			metricDetails.setServices(serviceSet);
			
			Knowledge knowledge = null;
			HashMap<String,Knowledge> serviceMetricMap = mhmKnowledgeMap.get(service);
			
			if (serviceMetricMap != null) {
				knowledge = serviceMetricMap.get(metric);
				if (knowledge == null ) {
					knowledge = new Knowledge(metricDetails.getWindowSize(), val, val * 0.95);
					serviceMetricMap.put(metric, knowledge);
				} else {
					knowledge.setMaxThreshold(val);
					knowledge.setCutOffValue(val * 0.95);
				}
			} else {
				serviceMetricMap = new HashMap<String, Knowledge>();
				knowledge = new Knowledge(metricDetails.getWindowSize(), val, val * 0.95);
				serviceMetricMap.put(metric, knowledge);
				mhmKnowledgeMap.put(service, serviceMetricMap);
			}
			
			knowledge.setMaxLimit(val);
		}
	}

	@Override
	protected void execute(Message message) throws Exception{
		// For example, producer "p" and topic "t" give the key "p.t".
		StringBuilder sourceTopic = new StringBuilder(message.getProducer());
		sourceTopic.append(".");
		sourceTopic.append(message.getTopic());
		
		HashSet<String> metrics = mhmSourceTopicToMetrics.get(sourceTopic.toString());	
		JsonObject messageObject = (JsonObject)moParser.parse(message.getMessage());

		if (metrics != null && !metrics.isEmpty()) {
			for (String metric: metrics) {
				MetricDetails metricDetails = mhmMetricDetails.get(metric);
				
				// The service is the first top-level key of the message; the values for that
				// service sit under it.
				String service = messageObject.keySet().toArray()[0].toString(); 
				
				// Services without configured limits are skipped, which keeps evaluate's Knowledge
				// lookup from coming up empty.
				if (!metricDetails.getServices().contains(service)) {
					continue;
				}
					
				Method method = metricDetails.getMethod();
				
				JsonObject valueObject = messageObject.get(service).getAsJsonObject();
				
				try {
					// Without a method, the metric name is used as a dotted path into the values.
					// With one, the static method is called with (service, values, metric name)
					// and its boxed result is unboxed to a double.
					if (method == null) {
						evaluate(metric, service, getValue(metric, valueObject),metricDetails.getUnit(), valueObject);
					} else {
						double  value = (double) method.invoke(null, service, valueObject, metric);
						evaluate(metric, service, value, metricDetails.getUnit(), valueObject);
					}
		
				} catch (InvocationTargetException | NullPointerException e) {
					continue;
				}
			}
			// Returning here means the "limit" handling below runs only for producer.topic keys
			// that have no configured metrics.
			message = null;
			return;
		
		} else {
			moLogger.warn(new StringBuilder(LogMessageConstants.gsNoMetricConfigured)
					.append(sourceTopic.toString()).toString());
		}

		 // Errors while loading limits are logged and not rethrown, so one malformed limit message
		 // does not stop the daemon.
		 if (message.getTopic().equals("limit")) {
			 try {
				 loadDynamicServiceLimits(message.getMessage());
			 } catch (Exception e) {
				 moLogger.error(LogMessageConstants.gsExceptionLoadingDynamicLimits, e);
			 }
		 }
	}
	
	/**
	 * Follows each dot-separated key into nested objects. For example, "mem.rss" over
	 * {"mem":{"rss":5}} returns 5.0. If a key is missing, or a scalar appears before the last key,
	 * or the path ends on an object, jElem is null and the call throws NullPointerException.
	 * execute(Message) catches that exception.
	 */
	public static double getValue(String metricPath, JsonObject valueObject) {
		String[] metrics = metricPath.split("\\.");
		JsonElement jElem = null;
		for(int index = 0; index < metrics.length; index++) {
			String key = metrics[index];
			
			jElem = valueObject.get(key);
			if (jElem.isJsonObject()) {
				valueObject = jElem.getAsJsonObject();
			} else {
				if (index < metrics.length -1) {
					jElem = null;
				}
				break;
			}
		}
		
		if (jElem.isJsonObject()) {
			jElem = null;
		}
		return jElem.getAsDouble();
	}
	
	/**
	 * A usage message is posted for every value. When insert returns true, an over-limit window
	 * records the value in the database, posts UNHEALTHY (possibly eased by getHealthState),
	 * resets the window and stores the state. Otherwise a true unwatch posts HEALTHY and resets
	 * the window. In every other case, updateHealth decides whether to report the state from
	 * findCurrentHealthState.
	 */
	private void evaluate(String metric, String service, double value, String unit, JsonObject messageObject) {
		// This throws NullPointerException if the service has no Knowledge map; execute(Message)
		// catches it.
		Knowledge knowledge = mhmKnowledgeMap.get(service).get(metric);
		postUsageMessage(metric, service, messageObject, knowledge, value, unit);
		HealthState healthState;
		if(knowledge.insert(value)){
			if(knowledge.isOver()){
				//insert into database for db use
				moCache.insertIntoObserverValuesTable(service, metric, value, knowledge.getDegradationfactor());	
				healthState = getHealthState(metric, HealthState.UNHEALTHY);
				postHealthMessage(service, messageObject, metric, knowledge.average(), unit, healthState, knowledge.getDegradationfactor());
				// The window is reset only after the message has used its average.
				knowledge.resetData();
				knowledge.setLastHealthState(healthState);
				
				return;	
			}else{
				if(knowledge.unwatch()){
					postHealthMessage(service, messageObject, metric, knowledge.average(), unit, HealthState.HEALTHY, knowledge.getDegradationfactor());
					knowledge.resetData();
					knowledge.setLastHealthState(HealthState.HEALTHY);
					
					return;	
				}	
			}
		}
		
		if(knowledge.updateHealth()) {
			healthState = knowledge.findCurrentHealthState();
		
			switch(healthState){
				case TRENDING_UNHEALTHY:
					healthState = getHealthState(metric, HealthState.TRENDING_UNHEALTHY);
					postHealthMessage(service, messageObject, metric, knowledge.average(), unit, healthState, knowledge.getDegradationfactor());
					knowledge.setLastHealthState(healthState);
					break;
				case HEALTHY:
					{
						double currentAvg = knowledge.average();
						// A non-positive average falls back to the current value; for example, an
						// average of 0 with a value of 3.2 reports 3.2.
						currentAvg = currentAvg > 0 ? currentAvg : value;
						postHealthMessage(service, messageObject, metric, currentAvg , unit, HealthState.HEALTHY, knowledge.getDegradationfactor());
					}
					break;
				// UNHEALTHY found here posts nothing; only the insert branch above reports it.
				default:
					
					break;
			}
		}
	}


	/*
	 * 	If the metric is linked to a system resource whose latest observation was reported within the last 30 minutes,
	 * 	return the milder of the metric's state and the system resource's last health state.
	 * 	Otherwise, return the metric's own state.
	 */
	private HealthState getHealthState(String metric, HealthState metricState) {
		// Only metrics from serviceLimit rows carry a system resource; system metrics never set
		// one.
		String systemResource = mhmMetricDetails.get(metric).getSystemResource();
		if (systemResource == null) {
			return metricState;
		}
		// The "system" entry always exists once loadSystemMetrics has run, because that method
		// creates it.
		Knowledge systemResourceKnowledge = mhmKnowledgeMap.get("system").get(systemResource);
		
		if (systemResourceKnowledge == null || 
				(systemResourceKnowledge.getLastInsertTime() + 1800000L < System.currentTimeMillis()) ) {
			return metricState;
		}
		
		HealthState systemState = systemResourceKnowledge.getLastHealthState();
		// For example, a metric state of UNHEALTHY (2) and a system state of TRENDING_UNHEALTHY
		// (1) give TRENDING_UNHEALTHY.
		if (metricState.mshState > systemState.mshState) {
			return systemState;		
		} else {
			return metricState;
		}
	}
	
	/**
	 * Copies a field only if its name is currently enabled, so outgoing messages can lack any of
	 * these optional fields.
	 */
	private void populateEnabledMetric (HashMap<String, String> metricMap, String key, String value) {
		if (mhsCurrentEnabledMetricSet.contains(key))
			metricMap.put(key, value);
	}
	
	/**
	 * observerId holds the metric name. messageObject is the per-service value object and must
	 * contain "epoch" and "metricType". The output is {service: {fields}} on topic
	 * "ResourceUsage", with serviceName left out for "system".
	 */
	private void postUsageMessage(final String observerId, final String service, JsonObject messageObject, Knowledge knowledge, Double value, String unit){
		String epoch = messageObject.get("epoch").getAsString();
		String metricType = messageObject.get("metricType").getAsString();
		
		HashMap<String, String> metricMap = new HashMap<String, String>();
		metricMap.put("observerId", observerId);
		metricMap.put("epoch", epoch);
		if (!service.equals("system"))
			metricMap.put("serviceName", service);
		metricMap.put("metricType", metricType);
		metricMap.put("unit", unit);
		populateEnabledMetric(metricMap, "usage", Double.toString(value));
		populateEnabledMetric(metricMap, "max", Double.toString(knowledge.getMaxLimit()));				
		populateEnabledMetric(metricMap, "threshold", Double.toString(knowledge.getMaxThreshold()));
		populateEnabledMetric(metricMap, "cutoff", Double.toString(knowledge.getCutOff()));	
		
		JsonObject finalJson = new JsonObject();		
		finalJson.add(service, moGsonobj.toJsonTree(metricMap));
		
		final String message = finalJson.toString();
		
		// The message is built by an anonymous Message subclass in an instance initializer; this
		// is why message is final.
		postMessage(new Message() {{
			setTopics("ResourceUsage");
			setProducer(msSourceName);
			setMessage(message);
		}});
	}
	
	/**
	 * Same shape as the usage message, but published on topic "observer". The factor is rounded to
	 * two decimals, so 0.456 becomes "0.46".
	 */
	private void postHealthMessage(String service, JsonObject messageObject, String observerId, Double value, String unit, HealthState state, Double factor) {
		String epoch = messageObject.get("epoch").getAsString();
		String metricType = messageObject.get("metricType").getAsString();
		
		HashMap<String, String> metricMap = new HashMap<String, String>();
		metricMap.put("observerId", observerId);
		metricMap.put("epoch", epoch);
		metricMap.put("metricType", metricType);
		metricMap.put("unit", unit);
		populateEnabledMetric(metricMap, "value", Double.toString(value));				
		populateEnabledMetric(metricMap, "health", state.msState);
		populateEnabledMetric(metricMap, "factor", String.format("%.2f", factor));
		if (!service.equals("system"))
			metricMap.put("serviceName", service);
		
		JsonObject finalJson = new JsonObject();		
		finalJson.add(service, moGsonobj.toJsonTree(metricMap));
		
		final String message = finalJson.toString();
		
		postMessage(new Message() {{
			setTopics("observer");
			setProducer(msSourceName);
			setMessage(message);
		}});
	}
	
	/**
	 * For each enabled metric on a consumed topic, the method lists the metric under its source
	 * topic and builds one Knowledge per serviceLimit row from that row's threshold, cutoff and
	 * max. It then stores the MetricDetails. Any failure is logged and rethrown, which ends
	 * onStart.
	 */
	private void loadServiceMetrics(String consumeTopics) throws Exception {
		try {	
			moLogger.info(LogMessageConstants.gsLoadingServiceLimits);
			Sqlite sqlite = Sqlite.getInstance();
			
			SQLResult metricsResult = sqlite.query(Constants.gsDefaultSqliteDbPath, String.format(
					"SELECT metricId, metricName, sourceTopic, functionName, unit,knowledgeWindowSize, systemResource FROM metricDetails WHERE status = 1 AND sourceTopic in (%s)", 
					consumeTopics));

			while(metricsResult.hasNext()) {
				ArrayList<String> metricRow = metricsResult.next();
				
				int id = Integer.parseInt(metricRow.get(0));
				String metricName = metricRow.get(1);
				
				String sourceTopic = metricRow.get(2);
				String methodName = metricRow.get(3);
				String unit = metricRow.get(4);
				
				int windowSize = Integer.parseInt(metricRow.get(5));
				String systemResource = metricRow.get(6);
				moLogger.info(String.format(LogMessageConstants.gsProcessingMetric,metricName));
				
				HashSet<String> metricSet = mhmSourceTopicToMetrics.get(sourceTopic);
				if (metricSet == null) {
					metricSet = new HashSet<String>();
					mhmSourceTopicToMetrics.put(sourceTopic, metricSet);
				}
				metricSet.add(metricName);
				
				// Services
				HashSet<String> services = new HashSet<String>();
				// The id goes in as a bound parameter, not into the SQL text.
				SQLResult servicesResult = sqlite.query(Constants.gsDefaultSqliteDbPath,
						"SELECT serviceName, threshold, cutOff, maxVal FROM serviceLimit where metricId = ?", id);
				
				while(servicesResult.hasNext()) {
					ArrayList<String> serviceRow = servicesResult.next();
					String serviceName = serviceRow.get(0);
					
					services.add(serviceName);
					
					Knowledge knowledge = new Knowledge(windowSize, Double.parseDouble(serviceRow.get(1)), Double.parseDouble(serviceRow.get(2))); // threshold, cutOff
					knowledge.setMaxLimit(Double.parseDouble(serviceRow.get(3)));
					HashMap<String, Knowledge> knowledgeMap = mhmKnowledgeMap.get(serviceName);
					if (knowledgeMap == null) {
						knowledgeMap = new HashMap<String, Knowledge>();
						mhmKnowledgeMap.put(serviceName, knowledgeMap);
					}
					
					// A later metric row adds to the same service map, and a repeated metric name
					// replaces the earlier entry.
					knowledgeMap.put(metricName, knowledge);
				}
				
				//Add metric details to map
				MetricDetails metricDetails = new MetricDetails() {{
					setWindowSize(windowSize);
					setServices(services);
					setMethod(methodName);
					setUnit(unit);
					setSystemResource(systemResource);
				}};
				
				mhmMetricDetails.put(metricName, metricDetails);
			}
		} catch (Exception e) {
			moLogger.error(e.getMessage(),e);
			throw e;
		}
	}
	
	/**
	 * A failed query is rethrown. A failed row is logged and skipped, so the other rows still
	 * load. Each row's Knowledge comes from the CreateKnowledge factory named in
	 * knowledgeFunction, called with (windowSize, max, threshold, cutoff). When that name is
	 * blank, the constructor is used and the max limit is set afterwards.
	 */
	private void loadSystemMetrics(String consumeTopics) throws Exception {
		
		moLogger.info(LogMessageConstants.gsLoadingSystemLimits);
	
		HashMap<String, Knowledge> knowledgeMap = mhmKnowledgeMap.get("system");
		if (knowledgeMap == null) {
			knowledgeMap = new HashMap<String, Knowledge>();
			mhmKnowledgeMap.put("system", knowledgeMap);
		}
		
		SQLResult metricsResult;
		try {
			Sqlite sqlite = Sqlite.getInstance();
			metricsResult = sqlite.query(Constants.gsDefaultSqliteDbPath, String.format(
					"SELECT metricId, metricName, sourceTopic, functionName, unit,knowledgeWindowSize, knowledgeFunction, maxVal, threshold, cutoff " + 
					"FROM systemMetricDetails WHERE status = 1 AND sourceTopic in (%s)", 
					consumeTopics));
		} catch(Exception e) {
			moLogger.error(e.getMessage(),e);
			throw e;
		}
		
		while(metricsResult.hasNext()) {
			try {
				ArrayList<String> metricRow = metricsResult.next();
						
				// The result is discarded, but a non-numeric id still throws, so that row is
				// skipped.
				Integer.parseInt(metricRow.get(0));
				String metricName = metricRow.get(1);
				String sourceTopic = metricRow.get(2);
				String methodName = metricRow.get(3);
				String unit = metricRow.get(4);				
				int windowSize = Integer.parseInt(metricRow.get(5));
				String knowledgeMethod = metricRow.get(6);
				double maxVal = Double.parseDouble(metricRow.get(7));
				double threshold = Double.parseDouble(metricRow.get(8));
				double cutoff = Double.parseDouble(metricRow.get(9));
				
				moLogger.info(String.format(LogMessageConstants.gsProcessingMetric, metricName));
				
				HashSet<String> metricSet = mhmSourceTopicToMetrics.get(sourceTopic);
				if (metricSet == null) {
					metricSet = new HashSet<String>();
					mhmSourceTopicToMetrics.put(sourceTopic, metricSet);
				}
				
				Knowledge knowledge = null;
				
				if (knowledgeMethod != null && !knowledgeMethod.isEmpty()) {
					Method method = CreateKnowledge.class.getMethod(knowledgeMethod, int.class, double.class, double.class, double.class);
					knowledge = (Knowledge)method.invoke(null,windowSize, maxVal, threshold ,cutoff); 	 
				} else {
					knowledge = new Knowledge(windowSize, threshold, cutoff);
					knowledge.setMaxLimit(maxVal);
				}
				
				// The Knowledge is stored before MetricDetails is built, so a later failure in
				// this row leaves it in the map.
				knowledgeMap.put(metricName, knowledge);
				
				// Services
				HashSet<String> services = new HashSet<String>(1);
				services.add("system");
	
				//Add metric details to map
				MetricDetails metricDetails = new MetricDetails() {{
					setWindowSize(windowSize);
					setServices(services);
					setMethod(methodName);
					setUnit(unit);
				}};
				
				mhmMetricDetails.put(metricName, metricDetails);
				// Listed for its topic only once it has its details, so a bad row is left out whole.
				metricSet.add(metricName);
			} catch(Exception e) {
				moLogger.error(e.getMessage(),e);
			}
		}
	}
}
