package com.vmware.observability.collecter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*  This class collects the CPU metrics of each service and publishes them to the collector topic.
*/
public class CpuCollectorPlugin extends Daemon {

	/**
	 * Overriding default constructor to have the reference of logger within
	 * the Daemon abstraction
	 */
	public CpuCollectorPlugin() {
		// mLogger is declared below, but being static it is set when the class loads, before any
		// constructor runs, so Daemon receives a non-null logger.
		super(mLogger);
	}
	
	/**
	 * Variable assignments
	 * @moJsonParser -> Variable used to parse JSON String
	 * @moCollectorHelper -> Variable used to help to Collector classes
	 */
	private static final JsonParser            moJsonParser = new JsonParser();
	private CollectorHelper 				    moCollectorHelper = new CollectorHelper();

	/**
	 * A {@link Log} object for logging messages.
	 */
	private static Log mLogger = LogFactory.getLog(CpuCollectorPlugin.class);
	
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
	 * onStart is used to initialise the CollectorHelper.
	 * @return - Boolean
	 */
	public boolean onStart() {
		mLogger.info(LogMessageConstants.gsLogInvokingStart);
		try{
			moCollectorHelper.init("cpu");
			moCollectorHelper.updateServiceSyncEnableTime();
			return true;
		}
		catch(Exception e){        
            // Log the exception
        	Prints.printObjectState(CpuCollectorPlugin.class, this, mLogger);
        	mLogger.error(e.getMessage(), e);   

        }
		// Startup reports failure when init fails; the failure is also logged.
		return false;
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
		getServiceDataFromMessage(msg.getMessage());
	}
    
    /**
	 * This method is used to process data posted to the current service and to 
	 * post message to next service
	 * @param jsonArrayOfObjects
	 */
	private void getServiceDataFromMessage(final String jsonArrayOfObjects) {
		// Log the received message from stellar plugin
		if(mLogger.isDebugEnabled()){
			mLogger.debug(LogMessageConstants.gsGetServiceDataFromMessage );
		}
		try{
			// A message that is not a JSON array throws here and is logged below; an exception on
			// any element also skips the remaining elements of that message.
			JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jo.iterator();
			while (jsonIterator.hasNext()) {
				JsonElement currentElement = jsonIterator.next();
				// Covert CPUMetric to Map
				covertCpuMetricToMap(moCollectorHelper.collectMetric(currentElement.getAsJsonObject()));
				// Post message to target queue.
				postMessage(new Message() {
					{
						// The initializer runs when the Message is built, so it publishes the map
						// that covertCpuMetricToMap has just filled for this element.
						setMessage(moCollectorHelper.prepareDatatoPublish());
						setProducer("CpuCollectorPlugin");
						setTopics("collector");
					}
				});
			}
		}
           
        catch(Exception e){        
            // Log the exception
        	Prints.printObjectState(CpuCollectorPlugin.class, this, mLogger);
        	mLogger.error(e.getMessage(), e);   

        }
	}
	/**
	 * Function to parse the MetricBuffer after collection and updated to map
	 * @param data - Takes Buffer as input
	 * @throws Exception
	 */
	private void covertCpuMetricToMap(String data) throws Exception{
		// Tokens match getMappingMetricList by position: with "12.5 3.0 7" and keys user, sys,
		// idle where sys is disabled, the map gets user=12.5 and idle=7 and loses sys. Fewer
		// tokens than keys throws ArrayIndexOutOfBoundsException to the caller.
		String[] list = data.split("\\s+");
		int index = 0;
		List<String> MetricList = moCollectorHelper.getMappingMetricList();
		for (String key : MetricList)
		{
			if (moCollectorHelper.getCurrentEnabledMetricSet().contains(key))
			{    
				moCollectorHelper.getMetricMap().put(key,list[index]);
			}
			else{
				// Disabled keys are removed so a value from an earlier element or cycle is not
				// published again.
				moCollectorHelper.getMetricMap().remove(key);
			}
			// index advances for disabled keys too, keeping every later key aligned with its
			// column.
			index++;
		}

	}

}
