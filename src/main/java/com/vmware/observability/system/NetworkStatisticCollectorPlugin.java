package com.vmware.observability.system;

import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkStatisticCollectorPlugin extends Periodic {

	public static Log logger = LogFactory.getLog(NetworkStatisticCollectorPlugin.class);
	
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
			moCollectorHelper.init("network");
		} catch (Exception e) {
			Prints.printObjectState(NetworkStatisticCollectorPlugin.class, this, logger);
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
			// Parsing runs first so the helper holds this run's values when the message is built;
			// failures are logged and the post is skipped.
			parseData(moCollectorHelper.collectSystemMetric());
			postMessage(new Message() {{
				setMessage(moCollectorHelper.prepareSystemDataToPublish());
				setProducer("NetworkStatisticCollectorPlugin");
				setTopics("collector");
			}});
		} catch (Exception e) {
			Prints.printObjectState(NetworkStatisticCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Parses the collected network data, where lines 1 and 3 hold the keys and
	 * lines 2 and 4 the matching values, and adds the enabled metrics to the metric map.
	 * 
	 * @param data the collected network lines
	 */
	void parseData(String data) {
		// All lines are gathered first so the four lines can be addressed by position.
		List<String>datastr=new ArrayList<String>();
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
		while (multiTokenizer.hasMoreTokens()) {
			datastr.add(multiTokenizer.nextToken());
		}
		// Fewer than four lines throws IndexOutOfBoundsException here, caught by the caller; lines
		// after the fourth are ignored.
		StringTokenizer line1 = new StringTokenizer(datastr.get(0), ": ");
		StringTokenizer line2 = new StringTokenizer(datastr.get(1), ": ");
		StringTokenizer line3 = new StringTokenizer(datastr.get(2), ": ");
		StringTokenizer line4 = new StringTokenizer(datastr.get(3), ": ");

		// The key line drives the loop, so "Ip: Forwarding DefaultTTL" over "Ip: 1 64" stores
		// Ip=Ip, Forwarding=1 and DefaultTTL=64; a value line with fewer tokens throws
		// NoSuchElementException, and extra value tokens are ignored.
		while (line1.hasMoreTokens()) {
			moKeyStr = line1.nextToken();
			moValueStr = line2.nextToken();
			if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
				moCollectorHelper.getMetricMap().put(moKeyStr, moValueStr);
			} else {
				moCollectorHelper.getMetricMap().remove(moKeyStr);
			}
		}
		// Both line pairs write into one map, so a name present in both pairs ends with the second
		// pair's value.
		while (line3.hasMoreTokens()) {
			moKeyStr = line3.nextToken();
			moValueStr = line4.nextToken();
			if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
				moCollectorHelper.getMetricMap().put(moKeyStr, moValueStr);
			} else {
				moCollectorHelper.getMetricMap().remove(moKeyStr);
			}
		}
	}

	private CollectorHelper moCollectorHelper = new CollectorHelper();
	/**
	 * Both fields hold only the most recent key and value parsed; nothing reads them outside
	 * parseData.
	 */
	private String moKeyStr;
	private String moValueStr;
}
