package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;

import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * DBMetricsCollectorPlugin class counts the database connections (port 5432) of each service 
 * process and publishes them to the collector topic.
 *
 */
public class DBMetricsCollectorPlugin extends Daemon {
	/**
	 * A {@link Log} object for logging messages.
	 */
	private static Log mLogger = LogFactory.getLog(DBMetricsCollectorPlugin.class);
	
	/**
	 * GSON Object
	 */
	private static final Gson moGsonobj = new Gson();
	
	/**
	 * Variable assignments
	 * @moJsonParser -> Variable used to parse JSON String
	 * @moMetricMap -> Map to hold the collected metric data
	 * @msCurrentServiceName -> Variable holds current service name .
	 * @msCurrentpid -> Variable holds current processID.
	 * @mshortIntervalTime -> Plugin interval time
	 * @mshortTaskCounter -> plugin counter
	 */
	private HashMap<String,String> 		        moMetricMap = new HashMap<>();
	private static final JsonParser            moJsonParser = new JsonParser();
	private String                              msCurrentServiceName;
	private String                              msCurrentpid;
	/**
	 * Starting at 1 makes the first processed message the intervalth one, not the first.
	 */
	private short 								mshortTaskCounter = 1;
	private short 						mshortIntervalTime;


	/**
	 * Overriding default constructor to have the reference of logger within
	 * the Daemon abstraction
	 */
	public DBMetricsCollectorPlugin() {
		super(mLogger);
	}

	public void register() {
		mLogger.info(LogMessageConstants.gsLogInvokingRegister);
	}

	public void unregister() {
		mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	public void cleanup() {
		mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	/**
	 * Reads the plugin interval time from the settings, with a minimum of 5.
	 */
	public boolean onStart() throws ClassNotFoundException, SQLException {
		// parseShort throws NumberFormatException for a non-numeric setting or one outside short
		// range; it is not caught here and leaves onStart.
		mshortIntervalTime = Short.parseShort(Cache.getInstance().getObservabilitySetting("PLUGIN_INTERVAL_TIME"));
		// The floor of 5 also keeps zero or negative settings away from the modulo in execute.
		mshortIntervalTime = (mshortIntervalTime < 5) ? (short)5 : mshortIntervalTime;
		return true;
	}

	public void onStop() {
		mLogger.info(LogMessageConstants.gsLogInvokingStop);
	}

	public void execute() {
		// Do nothing.
	}

	public void deflate() {
		mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
     * This method is used to process the message posted to the current service.
     */
    public void execute(Message msg) {
    	// check for next cycle to run the plugin.
    	if ((mshortTaskCounter++ % mshortIntervalTime) != 0) 
    	{
    		return; 
    	}
        // With interval 5 the counter reads 1 to 4 on skipped messages and 5 on the one that runs;
        // resetting to 1 repeats that cycle and keeps the short from overflowing.
        mshortTaskCounter = 1;
		getServiceDataFromMessage(msg.getMessage());
	}

	/**
	 * This method is used to process data posted to the current service and to 
	 * post message to next service
	 * @param jsonArrayOfObjects
	 */
	private void getServiceDataFromMessage(final String jsonArrayOfObjects) {
		try{
			// Non-array input, or an element lacking pid or serviceName, throws; the rest of the
			// message is skipped and the error logged.
			JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jo.iterator();
			while (jsonIterator.hasNext()) {
				JsonElement currentElement = jsonIterator.next();
				msCurrentpid =  currentElement.getAsJsonObject().get("pid").getAsString();
				msCurrentServiceName =  currentElement.getAsJsonObject().get("serviceName").getAsString();
				// "bash" fills $0, so the pid lands in $1, and "--" keeps grep from reading the
				// pattern as an option. The value is the count of netstat lines whose PID/Program
				// field holds the pid and whose local or foreign port is 5432.
				SubProcess subProcess = new SubProcess();
				// The pid is passed as a positional argument so it is never interpreted by the shell.
				String value = subProcess.execute(new String[] {"/bin/bash","-c", "netstat -np |grep -- \" $1/\" | grep :5432' ' | wc -l", "bash", msCurrentpid}).trim();
				// parse the Metric value
				moMetricMap.put("dbConCnt",value);
				// moMetricMap is shared across elements, but every key is rewritten each pass, so
				// nothing from the previous service remains. Epoch is in milliseconds.
				moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
				moMetricMap.put("serviceName",msCurrentServiceName);
				moMetricMap.put("metricType","DbStats");
				JsonObject finalJson = new JsonObject();
				// Published shape, keyed by service name, key order not fixed:
				// {"svc":{"dbConCnt":"3","epoch":"...","serviceName":"svc","metricType":"DbStats"}}.
				finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(moMetricMap));
				postMessage(new Message() {{
					setMessage(finalJson.toString());
					setProducer("DBMetricsCollectorPlugin");
					setTopics("collector");
				}});
			}
		}
           
        catch(Exception e){        
            // Log the exception
        	mLogger.error(e.getMessage(), e);   
        	Prints.printObjectState(DBMetricsCollectorPlugin.class, this, mLogger);
        }
	}
}
