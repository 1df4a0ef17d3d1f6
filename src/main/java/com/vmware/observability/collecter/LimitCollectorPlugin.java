package com.vmware.observability.collecter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LimitCollectorPlugin extends Daemon {
	private static Log mLogger = LogFactory.getLog(LimitCollectorPlugin.class);
	private static final JsonParser moJsonParser = new JsonParser();
	private boolean mbIsModified;
	private CollectorHelper moCollectorHelper = new CollectorHelper();
	private HashMap<String, HashMap<String, String>> prevServiceLimits;
	private String msCurrentServiceName;
	private static final String msSoftLimit = "Soft";
	private static final String msHardLimit = "Hard";

	
	public LimitCollectorPlugin() {
		super(mLogger);
		prevServiceLimits = new HashMap();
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


	public boolean onStart() {
		mLogger.info(LogMessageConstants.gsLogInvokingStart);

		try {
			moCollectorHelper.init("limits");
			moCollectorHelper.updateServiceSyncEnableTime();
		} catch (Exception e) {
			Prints.printObjectState(LimitCollectorPlugin.class, this, mLogger);
			mLogger.error(e);
			return false;
		}

		return true;
	}


	public void onStop() {
		mLogger.info(LogMessageConstants.gsLogInvokingStop);
	}


	public void execute() {
	}

	/**
	 *
	 * @param aoMessage
	 */
	public void execute(Message aoMessage) {
		getServiceDataFromMessage(aoMessage.getMessage());
	}


	public void deflate() {
		mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 *
	 * @param jsonArrayOfObjects
	 */
	private void getServiceDataFromMessage(String jsonArrayOfObjects) {
		try {
			JsonArray jArray = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jArray.iterator();
			while (jsonIterator.hasNext()) {
				JsonElement currentElement = jsonIterator.next();
				// Set before populateLimits, which looks up previous limits by this name.
				msCurrentServiceName = currentElement.getAsJsonObject().get("serviceName").getAsString();
				// Each message holds only this service's enabled limits.
				moCollectorHelper.getMetricMap().clear();
				try {
					populateLimits(moCollectorHelper.collectMetric(currentElement.getAsJsonObject()));
				} catch (Exception e) {
					mLogger.error(e);
					mbIsModified = false;
				}
				if (mbIsModified) {
					postMessage(new Message() {{
						setMessage(LimitCollectorPlugin.this.moCollectorHelper.prepareDatatoPublish());
						setProducer("LimitCollectorPlugin");
						setTopics("limit");
					}});
					// Snapshot taken after publishing, so the next comparison is against the
					// values sent.
					prevServiceLimits.put(msCurrentServiceName, (HashMap) moCollectorHelper.getMetricMap().clone());
				}
				// Reset for each service so one service's change does not publish the next one.
				mbIsModified = false;
			}
		} catch (Exception e) {
			mLogger.error(e);
			Prints.printObjectState(LimitCollectorPlugin.class, this, mLogger);
		}
	}

	/**
	 * This function is used to parse the whole message and created HashMap.
	 *
	 * @param data:
	 *            string that is to be parsed.
	 */
	private void populateLimits(final String data) {
		// The first line is a header whose "Soft" and "Hard" positions fix the column bounds. On
		// each later line, the name is the text before the Soft column with spaces turned into
		// underscores, and the value is the text between the Soft and Hard columns. For example,
		// "Max open files" becomes Max_open_files. If either header word is missing, substring
		// throws and getServiceDataFromMessage skips this service.
		boolean firstLine = true;
		int end = -1;
		int start = -1;
		StringTokenizer newLineTokenizer = new StringTokenizer(data, "\n");
		while (newLineTokenizer.hasMoreTokens()) {
			String line = newLineTokenizer.nextToken();
			if (firstLine) {
				start = line.indexOf(msSoftLimit);
				end = line.indexOf(msHardLimit);
				firstLine = false;
				continue;
			}
			String metric = line.substring(0, start).trim().replace(' ', '_');
			String metricLimit = line.substring(start, end).trim();
			String prevLimit = null;
			HashMap<String, String> serviceLimits = prevServiceLimits.get(msCurrentServiceName);
			if (serviceLimits != null) {
				prevLimit = serviceLimits.get(metric);
			}

			// Every enabled metric is stored. One whose value differs from the last published one
			// for this service marks the service for publishing.
			if (moCollectorHelper.getCurrentEnabledMetricSet().contains(metric)) {
				if (prevLimit == null || !prevLimit.equals(metricLimit)) {
					mbIsModified = true;
				}
				moCollectorHelper.getMetricMap().put(metric, metricLimit);
			}
			
		}
		
	}
		
}
