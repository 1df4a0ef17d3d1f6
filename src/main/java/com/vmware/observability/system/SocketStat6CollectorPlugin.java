/*
 * Each run collects socketstat6 text through a CollectorHelper initialised with "socketstat6" in
 * onStart, turns each line into "prefix.key" entries for the enabled metrics, and posts the
 * helper's prepared data on the "collector" topic. The metric map persists across runs; parseData
 * overwrites enabled keys and removes disabled ones. Any exception in a run is logged and that run
 * posts nothing.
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

public class SocketStat6CollectorPlugin extends Periodic {
	
	public static Log logger = LogFactory.getLog(SocketStat6CollectorPlugin.class);
	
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
			moCollectorHelper.init("socketstat6");
		} 
		catch (Exception e) {
			Prints.printObjectState(SocketStat6CollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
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
				setMessage(moCollectorHelper.prepareSystemDataToPublish());
				setProducer("SocketStat6CollectorPlugin");
				setTopics("collector");
			}});
		} catch (Exception e) {
			Prints.printObjectState(SocketStat6CollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Parses the collected socketstat6 data and adds the enabled metrics to the
	 * metric map, keyed as "parent.key".
	 * 
	 * @param data the collected socketstat6 lines
	 */
	void parseData(String data) {
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
		while (multiTokenizer.hasMoreTokens()) {
			StringTokenizer lineToken = new StringTokenizer(multiTokenizer.nextToken(), ": ");
			// The first token of a line is the prefix, so "TCP6: inuse 3" produces key
			// "TCP6.inuse" with value "3".
			StringBuffer parent = new StringBuffer(lineToken.nextToken());
			parent.append(".");
			while (lineToken.hasMoreTokens()) {
				// Formatting the StringBuffer with %s uses its current text, the prefix plus the
				// dot.
				moKeyStr = String.format("%s%s", parent, lineToken.nextToken());
				if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
					// Only this branch consumes the value token, so after a disabled key the
					// following token is read as the next key; an enabled key with no token after
					// it throws NoSuchElementException.
					moCollectorHelper.getMetricMap().put(moKeyStr, lineToken.nextToken());
				} 
				else {
					moCollectorHelper.getMetricMap().remove(moKeyStr);
				}
			}
		}
	}

	private CollectorHelper moCollectorHelper = new CollectorHelper();
	private String moKeyStr;
}
