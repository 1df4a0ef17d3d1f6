/*
 * Each run collects netdev text through a CollectorHelper initialised with "netdev" in onStart,
 * turns every device line into "device.metric" entries for the enabled metrics, and posts the
 * helper's column data on the "collector" topic. The helper's mapping list gives the metric name
 * for each column position. Unlike the other collectors, the metric map is cleared after each
 * post, so every message holds only that run's values.
 */
package com.vmware.observability.system;

import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkDeviceStatCollectorPlugin extends Periodic {
	
	public static Log logger = LogFactory.getLog(NetworkDeviceStatCollectorPlugin.class);
	
	@Override
	public void register() {
		logger.info(LogMessageConstants.gsLogInvokingRegister);
	}

	@Override
	public void unregister() {
		logger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	@Override
	public void cleanup() {
		logger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	@Override
	public boolean onStart() {
		logger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			moCollectorHelper.init("netdev");
		} 
		catch (Exception e) {
			Prints.printObjectState(NetworkDeviceStatCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(),e);
			return false;
		}
		return true;
	}

	@Override
	public void onStop() {
		logger.info(LogMessageConstants.gsLogInvokingStop);
	}

	@Override
	public void execute() {
		getServiceDataFromMessage();
	}

	void getServiceDataFromMessage() {
		try {
			parseData(moCollectorHelper.collectSystemMetric());
			postMessage(new Message() {{
				setMessage(moCollectorHelper.prepareSystemColDataToPublish());
				setProducer("NetworkDeviceStatCollectorPlugin");
				setTopics("collector");
			}});
			// Cleared only after a successful post; if parsing or posting throws, the map keeps
			// its entries into the next run.
			moCollectorHelper.getMetricMap().clear();
		} catch (Exception e) {
			Prints.printObjectState(NetworkDeviceStatCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Parses the collected netdev data (skipping the two header lines) and adds
	 * the enabled metrics to the metric map, keyed by device name.
	 * 
	 * @param data the collected netdev lines
	 */
	void parseData(String data) {
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
		// The first two lines are headers; input with fewer than two lines throws
		// NoSuchElementException, caught by the caller.
		multiTokenizer.nextToken();
		multiTokenizer.nextToken();
		while (multiTokenizer.hasMoreTokens()) {
			String var =  multiTokenizer.nextToken();
			// Splits on ':', runs of whitespace or "| ", so "eth0:123 4" yields ["eth0", "123",
			// "4"].
			String [] list = var.trim().split("\\:|\\s+|\\|\\ ");
			// Index starts at 0, so the first mapping name pairs with the device name itself and
			// each later name with the next column; a mapping list longer than the token array
			// throws ArrayIndexOutOfBoundsException.
			int index = 0;
			List<String>MetricList=moCollectorHelper.getMappingMetricList();
			for(String key:MetricList){
				if (moCollectorHelper.getCurrentEnabledMetricSet().contains(key)) {
					// Keys are prefixed with the device name, for example "eth0.rx" when the
					// mapping name is "rx".
					moCollectorHelper.getMetricMap().put(list[0]+"."+key, list[index]);
				} 
				else {
					moCollectorHelper.getMetricMap().remove(list[0]+"."+key);
				}
				index++;
			} 	
		}
	}
	
	private CollectorHelper moCollectorHelper = new CollectorHelper();
}
