/*
 * Each run collects socketstat text through a CollectorHelper initialised with "socketstat" in
 * onStart, stores enabled "prefix.key" metrics in the helper's metric map and posts the helper's
 * prepared data on the "collector" topic. The map is not cleared between runs; disabled keys are
 * removed on every parse. A failure in a run is logged and that run posts nothing.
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

public class SocketStatCollectorPlugin extends Periodic {

	public static Log logger = LogFactory.getLog(SocketStatCollectorPlugin.class);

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
			moCollectorHelper.init("socketstat");
		} 
		catch (Exception e) {
			Prints.printObjectState(SocketStatCollectorPlugin.class, this, logger);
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
			// The metric map must be updated before the message is built from the helper.
			parseData(moCollectorHelper.collectSystemMetric());
			postMessage(new Message() {{
				setMessage(moCollectorHelper.prepareSystemDataToPublish());
				setProducer("SocketStatCollectorPlugin");
				setTopics("collector");
			}});
		} 
		catch (Exception e) {
			Prints.printObjectState(SocketStatCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}
	/**
	 * Parses the collected socketstat data and adds the enabled metrics to the
	 * metric map, keyed as "parent.key".
	 * 
	 * @param data the collected socketstat lines
	 */
	void parseData(String data) {
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
		while (multiTokenizer.hasMoreTokens()) {
			StringTokenizer line = new StringTokenizer(multiTokenizer.nextToken(), ": ");
			// The first token of each line is the prefix, so "TCP: inuse 5 orphan 0" yields
			// "TCP.inuse"=5 and "TCP.orphan"=0.
			String parent = line.nextToken();
			while (line.hasMoreTokens()) {
				moKeyStr= String.format("%s%s%s",parent,".",line.nextToken());
				if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
					// The value token is consumed only when the key is enabled; otherwise the loop
					// reads that value as the next key, and an enabled key at line end throws
					// NoSuchElementException.
					moCollectorHelper.getMetricMap().put(moKeyStr, line.nextToken());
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
