/*
 * Each run collects vmstat text through a CollectorHelper initialised with "vmstat" in onStart,
 * stores the enabled name/value pairs in the helper's metric map and posts the helper's prepared
 * data on the "collector" topic. onStart must succeed before execute, since collection goes
 * through the initialised helper. The map is kept across runs, with disabled names removed on
 * every parse. Errors in a run are logged and that run posts nothing.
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

public class VirtualMemoryStatCollectorPlugin extends Periodic {

	public static Log logger = LogFactory.getLog(VirtualMemoryStatCollectorPlugin.class);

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
		logger.info(LogMessageConstants.gsLogInvokingCleanup);	}

	@Override
	public boolean onStart() {
		logger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			moCollectorHelper.init("vmstat");
		} catch (Exception e) {
			Prints.printObjectState(VirtualMemoryStatCollectorPlugin.class, this, logger);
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
			// Parsing before building the message lets the post carry this run's values.
			parseDataForPublishing(moCollectorHelper.collectSystemMetric());
			postMessage(new Message() {{
				setMessage(moCollectorHelper.prepareSystemDataToPublish());
				setProducer("VirtualMemoryStatCollectorPlugin");
				setTopics("collector");
			}});
		} catch (Exception e) {
			Prints.printObjectState(VirtualMemoryStatCollectorPlugin.class, this, logger);
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Parses the collected vmstat data and adds the enabled metrics to the metric map.
	 * 
	 * @param data the collected vmstat lines
	 */
	void parseDataForPublishing(String data) {
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");
		while (multiTokenizer.hasMoreTokens()) {
			// Lines are split on spaces only, so "nr_free_pages 12345" gives key "nr_free_pages"
			// and value "12345"; a colon would stay part of the key.
			StringTokenizer linetoken = new StringTokenizer(multiTokenizer.nextToken(), " ");
			while (linetoken.hasMoreTokens()) {
				moKeyStr = linetoken.nextToken();
				if (moCollectorHelper.getCurrentEnabledMetricSet().contains(moKeyStr)) {
					// Only an enabled key consumes its value token; after a disabled key the value
					// is read as the next key, and an enabled key with nothing after it throws
					// NoSuchElementException.
					moCollectorHelper.getMetricMap().put(moKeyStr, linetoken.nextToken());
				} else {
					// Removing disabled names keeps metrics disabled since an earlier run out of
					// later posts.
					moCollectorHelper.getMetricMap().remove(moKeyStr);
				}
			}
		}
	}
	private CollectorHelper moCollectorHelper = new CollectorHelper();
	private String moKeyStr;
}
