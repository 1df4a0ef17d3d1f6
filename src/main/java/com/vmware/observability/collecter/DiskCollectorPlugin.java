package com.vmware.observability.collecter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;

import java.io.File;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * Disk Collector Plugin collects the disk I/O metrics and the open file descriptor count of
 * each service process by running a script, and publishes them to the collector topic.
 * 
 *
 */
public class DiskCollectorPlugin extends Daemon {
    /***
     * logger
     */
	public static Log logger = LogFactory.getLog(DiskCollectorPlugin.class);
	
	public DiskCollectorPlugin() {
		// logger is static, so it is set when the class loads, before this constructor hands it to
		// Daemon.
		super(logger);
	}
	
	public void register() 
	{
		logger.info(LogMessageConstants.gsLogInvokingRegister);
	}
	public void unregister() 
	{
		logger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}
	public void cleanup() 
	{
		logger.info(LogMessageConstants.gsLogInvokingCleanup);
	}
	/***
	 * @return - return boolean value
	 */
	public boolean onStart() {
		logger.info(LogMessageConstants.gsLogInvokingStart);
		try{
			 moCollectorHelper.init("disk");
			 moCollectorHelper.updateServiceSyncEnableTime();
			 
			 return true;
		}
		catch(Exception e){        
            // Log the exception
        	Prints.printObjectState(DiskCollectorPlugin.class, this, logger);
        	logger.error(e.getMessage(), e);   

        }
		// Startup reports failure when init fails; the failure is also logged.
		return false;
	}
	public void onStop() 
	{
		logger.info(LogMessageConstants.gsLogInvokingStop);
	}
	public void execute() {
		// do nothing
	}
	/***
	 * @param msg - message carrying the JSON array of services to collect
	 */
	public void execute(Message msg) {
		getServiceDataFromMessage(msg.getMessage());
	}
	/**
	 * This function parse input string argument  and make appropriate metric keys
	 * @param jsonArrayOfObjects - This is input parameter
	 */
	void getServiceDataFromMessage(final String jsonArrayOfObjects) {

		try{
			// Non-array input or an element without pid throws; remaining elements of that message
			// are skipped.
			JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jo.iterator();
			while (jsonIterator.hasNext()) {
				JsonElement currentElement = jsonIterator.next();
				moCollectorHelper.updateMetricColMap(currentElement.getAsJsonObject());               
				String executionOutput = collectDiskMetrics(currentElement.getAsJsonObject().get("pid").getAsString());
				populateIO(executionOutput);

				postMessage(new Message() {
					{
						// The initializer runs when the Message is built, so it publishes the map
						// populateIO has just updated for this element.
						setMessage(moCollectorHelper.prepareDatatoPublish());
						setProducer("DiskCollectorPlugin");
						setTopics("collector");  					
					}
				});
			}
		}

		catch(Exception e){        
			// Log the exception
			Prints.printObjectState(DiskCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);   

		}

	}
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	private static final JsonParser 	    moJsonParser = new JsonParser();
	private CollectorHelper 				moCollectorHelper = new CollectorHelper();
	private SubProcess              		moSubProcess = new SubProcess((short)60);        
	private File                            moFileHandle;
	private File[]                          moListOfFiles; 
	private String 							moKeyStr;


	/**
	 * This function takes the process id as argument and executes the shell script for 
	 * disk metric collection.
	 * @param sPid
	 * @throws Exception
	 */
	private String collectDiskMetrics(String sPid) throws Exception {

		// The pid is passed to the shell script as its first argument.
		String sFProcOutputFilePath = moSubProcess.execute(new String[] {"/usr/bin/sudo","/usr/lib/vmware-observability/scripts/diskMetricExec.sh", sPid});

		// The returned value is the script's standard output, not a path; populateIO parses it.
		return sFProcOutputFilePath;

	}
	/**
	 * this method will populate IO metric details to MetricMap
	 * @param data_s - script output, "key: value" pairs and the open fd count separated by '|'
	 */

	void populateIO(String data_s) {

		// Output has two '|'-separated parts: "a: 100 b: 200|37" with a and b enabled gives a=100,
		// b=200 and openFds=37.
		StringTokenizer outTokenizer = new StringTokenizer(data_s, "|");

		if (outTokenizer.hasMoreTokens()) {
			String CmdOut1 = outTokenizer.nextToken().trim();
			// Both ':' and ' ' are delimiters, so "a: 100" and "a:100" split alike into a key
			// token followed by a value token.
			StringTokenizer multiTokenizer = new StringTokenizer(CmdOut1, ": ");
			while (multiTokenizer.hasMoreTokens())
			{
				moKeyStr = multiTokenizer.nextToken().trim();
				if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr))
				{    
					// An enabled key must be followed by a value token; otherwise nextToken throws
					// NoSuchElementException to the caller.
					moCollectorHelper.getMetricMap().put(moKeyStr, multiTokenizer.nextToken().trim());
				}
				else{
					// Removing a disabled key keeps an older value from being published again.
					moCollectorHelper.getMetricMap().remove(moKeyStr);
				}
			}
		}

		if (outTokenizer.hasMoreTokens())
		{
			String CmdOut2 = outTokenizer.nextToken().trim();
			moCollectorHelper.getMetricMap().put("openFds",CmdOut2);
		}
		else{
			// Without a second part openFds is published as "0" rather than keeping a value from a
			// previous element.
			moCollectorHelper.getMetricMap().put("openFds","0");
		}


	}
}
