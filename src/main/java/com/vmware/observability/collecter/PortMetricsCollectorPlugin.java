/*
 * onStart reads port descriptions and their "default" port numbers from a JSON file, then reads
 * the interval setting. On every interval-th execute it runs netstat pipelines for each port and
 * counts established, CLOSE_WAIT, TIME_WAIT and LISTEN lines. It posts all counts with an epoch
 * timestamp as one {"system":{...}} message on the "collector" topic. moMetricMap is kept between
 * rounds, and each round overwrites its entries.
 */
package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.subprocess.SubProcess;

import java.io.FileReader;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortMetricsCollectorPlugin extends Periodic {

	/**
	 * Metric key to count string, plus "epoch" and "metricType".
	 */
	private HashMap<String, String> moMetricMap = new HashMap<>();
	/**
	 * Port description to port number string, taken from each entry's "default" field.
	 */
	private HashMap<String, String> moSourceMap = new HashMap<>();

	private static Log mLogger = LogFactory.getLog(PortMetricsCollectorPlugin.class);

	private final static Gson moGsonobj = new Gson();
	/**
	 * The counter starts at 1 and the interval defaults to 5, which hold if onStart fails before
	 * reading the setting.
	 */
	private short mshortTaskCounter = 1;
	private short mshortIntervalTime = 5;

	@Override
	public void register() {
		mLogger.info(LogMessageConstants.gsLogInvokingRegister);
	}

	@Override
	public void unregister() {
		mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	@Override
	public void cleanup() {
		mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	@Override
	public boolean onStart() {
		mLogger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			// Any failure is only logged and start still returns true, keeping the ports read
			// before it. Each top-level value must be an object with a "default" field.
			JsonReader reader = new JsonReader(new FileReader("/usr/lib/vmware-visl-integration/firstboot/ports.json"));
			JsonParser parser = new JsonParser();
			JsonObject jsonObj;
			try {
				jsonObj = (JsonObject) parser.parse(reader);
			} finally {
				reader.close();
			}
			java.util.Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();
			while (jsonIter.hasNext()) {
				String portDescription = jsonIter.next().getKey();
				JsonObject portInfo = jsonObj.get(portDescription).getAsJsonObject();
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("output :" + portDescription + portInfo.get("default"));
				}
				moSourceMap.put(portDescription, portInfo.get("default").getAsString());
			}

			mshortIntervalTime = Short.parseShort(Cache.getInstance().getObservabilitySetting("PLUGIN_INTERVAL_TIME"));
			// Values below 5 are raised to 5, e.g. 2 becomes 5.
			mshortIntervalTime = (mshortIntervalTime < 5 ? 5 : mshortIntervalTime);

		} catch (Exception e) {
			Prints.printObjectState(PortMetricsCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
		}
		return true;
	}

	@Override
	public void onStop() {
		mLogger.info(LogMessageConstants.gsLogInvokingStop);
	}

	@Override
	public void deflate() {
		mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	@Override
	public void execute() {
		// Post-increment with interval 5: calls see 1 to 4 and return, the fifth sees 5, fetches
		// and resets to 1. The first fetch happens on the fifth call.
		if (mshortTaskCounter++ % mshortIntervalTime != 0) {
			return;
		}
		mshortTaskCounter = 1;
		fetchPortMetrics();
	}

	private void fetchPortMetrics() {
		try {
			SubProcess subProcess;
			for (Map.Entry<String, String> entry : moSourceMap.entrySet()) {
				// A new SubProcess is made for each port and serves that port's four commands.
				subProcess = new SubProcess();
				String estcount = subProcess.execute(new String[] { "/bin/bash", "-c",
                        String.format("netstat -ntu | grep :%s' ' | grep ESTABLISHED | wc -l", entry.getValue()) }).trim();
				// The port must end the local or foreign address. Counts are the trimmed output of
				// wc -l. Description "https" with port "443" gives key
				// "PortStat.established.https.443".
				moMetricMap.put("PortStat.established." + entry.getKey() + "." + entry.getValue(), estcount);

				String closecount = subProcess.execute(new String[] { "/bin/bash", "-c",
                        String.format("netstat -ntu | grep :%s' ' | grep CLOSE_WAIT | wc -l", entry.getValue()) }).trim();
				// Keys follow the same pattern, e.g. "PortStat.closed_wait.https.443".
				moMetricMap.put("PortStat.closed_wait." + entry.getKey() + "." + entry.getValue(), closecount);

				String timewaitcount = subProcess.execute(new String[] { "/bin/bash", "-c",
                        String.format("netstat -ntu | grep :%s' ' | grep TIME_WAIT | wc -l", entry.getValue()) }).trim();
				moMetricMap.put("PortStat.time_wait." + entry.getKey() + "." + entry.getValue(), timewaitcount);

				// -a is added because netstat without it omits listening sockets, so LISTEN lines
				// would never appear.
				String listencount = subProcess.execute(new String[] { "/bin/bash", "-c",
                        String.format("netstat -ntua | grep :%s' ' | grep LISTEN | wc -l", entry.getValue()) }).trim();
				moMetricMap.put("PortStat.listen." + entry.getKey() + "." + entry.getValue(), listencount);

			}
			// The timestamp is taken after all commands have run.
			moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
			moMetricMap.put("metricType", "portStats");

			final JsonObject finalJson = new JsonObject();
			// All values are strings, e.g.
			// {"system":{"PortStat.listen.https.443":"1",...,"metricType":"portStats"}}.
			finalJson.add("system", moGsonobj.toJsonTree(moMetricMap));

			postMessage(new Message() {
				{
					setMessage(finalJson.toString());
					setProducer("PortMetricsCollectorPlugin");
					setTopics("collector");
				}
			});
		} catch (Exception e) {
			// A failure stops the remaining ports and skips posting for this round. Counts already
			// stored stay in the map.
			mLogger.error(e.getMessage(), e);
			Prints.printObjectState(PortMetricsCollectorPlugin.class, this, mLogger);
		}
	}
}
