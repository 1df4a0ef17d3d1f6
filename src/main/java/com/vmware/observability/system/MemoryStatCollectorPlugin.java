/*
 * Each run collects meminfo text through a CollectorHelper, stores the enabled metrics in the
 * helper's metric map and posts the helper's prepared data on the "collector" topic. onStart must
 * initialise the helper with "meminfo" before execute runs. The map is not cleared between runs;
 * parseData overwrites enabled keys and removes disabled ones each time.
 */
package com.vmware.observability.system;

import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryStatCollectorPlugin extends Periodic {

	public static Log logger = LogFactory.getLog(MemoryStatCollectorPlugin.class);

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
			// If init throws, the state is printed, the error logged and false returned.
			moCollectorHelper.init("meminfo");
		} 
		catch (Exception e) {
			Prints.printObjectState(MemoryStatCollectorPlugin.class, this, logger);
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
			// parseData must fill the helper's metric map before the message is built from the
			// helper; any exception skips the post and is only logged.
			parseData(moCollectorHelper.collectSystemMetric());
			postMessage(new Message() {{
				setMessage(moCollectorHelper.prepareSystemDataToPublish());
				setProducer("MemoryStatCollectorPlugin");
				setTopics("collector");
			}});
		} 
		catch (Exception e) {
			Prints.printObjectState(MemoryStatCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Parses the collected meminfo data and adds the enabled metrics to the metric map.
	 * 
	 * @param data the collected meminfo lines
	 */
	void parseData(String data) {
		// Splits on newlines, then each line on ':' and ' ', so "MemTotal:  16384 kB" gives key
		// "MemTotal" and value "16384"; the unit token is ignored.
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
		while (multiTokenizer.hasMoreTokens()) {
			StringTokenizer linetokenizer = new StringTokenizer(multiTokenizer.nextToken(), ": ");
			moKeyStr = linetokenizer.nextToken();
			if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
				// A line holding only a key throws NoSuchElementException here, which aborts the
				// parse and is caught in getServiceDataFromMessage.
				moCollectorHelper.getMetricMap().put(moKeyStr, linetokenizer.nextToken());
			} 
			else {
				// Removing disabled keys drops metrics that were enabled in an earlier run.
				moCollectorHelper.getMetricMap().remove(moKeyStr);
			}
		}
	}

	private CollectorHelper moCollectorHelper = new CollectorHelper();
	private String moKeyStr;
}
