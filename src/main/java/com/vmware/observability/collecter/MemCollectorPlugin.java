/*
 * Converts each service's memory reading into named metrics and posts it on the collector topic.
 * On start the CollectorHelper is set up for the ram source. Each message is a JSON array, and
 * every element passes through the helper's collectMetric. The resulting text is split into seven
 * named fields, filtered to the enabled metrics, and published through prepareDatatoPublish. A
 * failure on one element is logged and the remaining elements still run.
 */
package com.vmware.observability.collecter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemCollectorPlugin extends Daemon {
	private static final JsonParser moJsonParser = new JsonParser();
	public static Log logger = LogFactory.getLog(MemCollectorPlugin.class);
	private CollectorHelper moCollectorHelper;
	/**
	 * Holds the last metric key visited by covertMemoryMetricToMap.
	 */
	public String moKeyStr;

	public MemCollectorPlugin() {
		super(logger);
		moCollectorHelper = new CollectorHelper();
	}

	public void register() {
		logger.info(LogMessageConstants.gsLogInvokingRegister);
	}


	public void unregister() {
		logger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}


	public void cleanup() {
		logger.info(LogMessageConstants.gsLogInvokingCleanup);
	}


	public boolean onStart() {
		logger.info(LogMessageConstants.gsLogInvokingStart);

		try {
			moCollectorHelper.init("ram");
			moCollectorHelper.updateServiceSyncEnableTime();
		} catch (Exception e) {
			Prints.printObjectState(MemCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
			// A failed init reports a failed start.
			return false;
		}

		return true;
	}


	public void onStop() {
		logger.info(LogMessageConstants.gsLogInvokingStop);
	}


	public void execute() {
	}


	public void execute(Message aoMessage) {
		getServiceDataFromMessage(aoMessage.getMessage());
	}

	private void getServiceDataFromMessage(String jsonArrayOfObjects) {
		try {
			// A payload that is not a JSON array fails this cast and is logged by the outer catch.
			JsonArray jo = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jo.iterator();
			while (jsonIterator.hasNext()) {
				JsonElement currentElement = jsonIterator.next();
				try {
					covertMemoryMetricToMap(moCollectorHelper.collectMetric(currentElement.getAsJsonObject()));
					// Posting happens only after conversion succeeds, so an element that throws is
					// logged and never published.
					postMessage(new Message() {{
						setMessage(MemCollectorPlugin.this.moCollectorHelper.prepareDatatoPublish());
						setProducer("MemoryCollectorPlugin");
						setTopics("collector");
					}});
				} catch (Exception e) {
					Prints.printObjectState(MemCollectorPlugin.class, this, logger);
					logger.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Prints.printObjectState(MemCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}


	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	void covertMemoryMetricToMap(String statm) {
		// Expects seven whitespace-separated numbers. Fewer tokens throw in MemoryMetricData and
		// skip that element. Leading whitespace adds an empty first token and shifts
		// every field by one.
		String list[] = statm.split("\\s+");
		MemoryMetricData metricData = new MemoryMetricData(Arrays.asList(list));
		// All seven values are put first, and the loop then removes the disabled ones. Each of the
		// seven keys ends up holding this reading's value if enabled and absent otherwise, even
		// across elements that share the helper's map.
		moCollectorHelper.getMetricMap().putAll(metricData.ramStats);
		for (Map.Entry<String, String> iter : metricData.ramStats.entrySet()) {
			moKeyStr = iter.getKey();
			if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
				moCollectorHelper.getMetricMap().put(moKeyStr, iter.getValue());
			} else {
				moCollectorHelper.getMetricMap().remove(moKeyStr);
			}
		}
	}

	class MemoryMetricData {

		HashMap<String, String> ramStats;

		/**
		 * Leaves ramStats empty.
		 */
		MemoryMetricData() {
			ramStats = new HashMap<String, String>();
		}

		/**
		 * Maps positions 0 to 6 to size, resident, share, text, lib, data and dirtypages; tokens
		 * beyond the seventh are ignored. For example, "1000 200 150 10 0 300 0" gives size=1000,
		 * resident=200 and dirtypages=0.
		 */
		public MemoryMetricData(List<String> data) {
			ramStats = new HashMap<String, String>();
			ramStats.put("size", data.get(0));
			ramStats.put("resident", data.get(1));
			ramStats.put("share", data.get(2));
			ramStats.put("text", data.get(3));
			ramStats.put("lib", data.get(4));
			ramStats.put("data", data.get(5));
			ramStats.put("dirtypages", data.get(6));

		}

		public HashMap<String, String> getMemData() {
			return ramStats;
		}
	}
}
