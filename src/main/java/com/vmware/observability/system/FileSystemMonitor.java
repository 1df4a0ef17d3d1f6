/*
 * Periodically reports size and attribute metrics for each file store of the default file system
 * as one JSON message on the "filesystem" topic. onStart loads the metric refresh interval and the
 * enabled metric names from the shared Cache, and execute must not run before it, because the
 * interval is the divisor in execute's counter test. Each execute may reload the enabled set, then
 * publishData builds one details object per store, adds unit, metric type and epoch, wraps it
 * under "system" and posts it. onStop nulls the working fields, so execute after onStop throws.
 */
package com.vmware.observability.system;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vmware.observability.common.Cache;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemMonitor extends Periodic {

	//Fields
	private FileSystem moFileSystem;

	private Cache moCache;

	private Gson moGson = new Gson();

	/**
	 * Bytes per megabyte (1,048,576); sizes are divided by it with integer division, so 1,572,864
	 * bytes reports as 1.
	 */
	private static final long MBYTE = 1024 * 1024;

	/**
	 * Created once and reused across runs; add replaces a member with the same key, so each run
	 * overwrites the entries for the stores it sees.
	 */
	private JsonObject mjoFsDetails;
	private JsonObject mjoPayload;
	private HashSet<String> mhsEnabledMetricSet;

	/**
	 * Counts execute calls since the last refresh of the enabled metric set; reset to 0 on each
	 * refresh.
	 */
	private int miSyncEnableMetricCounter;
	private int miSyncEnableMetricIntervalTime;

	private static Log mLogger = LogFactory.getLog(FileSystemMonitor.class);

	public FileSystemMonitor() throws ClassNotFoundException {
		moFileSystem = FileSystems.getDefault();
		moCache = Cache.getInstance();

		mjoPayload = new JsonObject();
		mjoFsDetails = new JsonObject();
		mhsEnabledMetricSet = new HashSet<>();
		miSyncEnableMetricCounter = 0;

	}

	@Override
	public boolean onStart() throws Exception {
		try {
			// The setting must parse as a short (-32768 to 32767); a parse failure or any cache
			// error is caught below and onStart returns false.
			miSyncEnableMetricIntervalTime = Short.parseShort(moCache
					.getObservabilitySetting("SYNC_ENABLE_METRIC_TIME"));
			mhsEnabledMetricSet = moCache
					.getMetricsForSource("filesystem");

		} catch (Exception e) {
			Prints.printObjectState(FileSystemMonitor.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	public void onStop() throws Exception {
		moGson = null;
		mjoPayload = null;
		mjoFsDetails = null;
		moFileSystem = null;
		moCache = null;
	}

	@Override
	public void execute() throws Exception {
		// Refresh the enabled metric set every miSyncEnableMetricIntervalTime runs
		if (++miSyncEnableMetricCounter % miSyncEnableMetricIntervalTime == 0) {
			mhsEnabledMetricSet.clear();
			miSyncEnableMetricCounter = 0;
			mhsEnabledMetricSet = moCache
					.getMetricsForSource("filesystem");
		}
		publishData();
	}

	private void publishData() {

		try {
			for (FileStore fs : moFileSystem.getFileStores()) {
				// Stores reporting a total size of 0 are skipped entirely and get no entry.
				if (fs.getTotalSpace() > 0) {
					HashMap<String, String> details = new HashMap<>();

					if (mhsEnabledMetricSet
							.contains("totalSpace"))
						details.put(
								"totalSpace",
								String.valueOf(fs.getTotalSpace() / MBYTE));

					if (mhsEnabledMetricSet
							.contains("freeSpace"))
						details.put(
								"freeSpace",
								String.valueOf(fs.getUsableSpace() / MBYTE));

					// Used space is total minus usable space, so with 100 MB total and 40 MB
					// usable it reports 60.
					if (mhsEnabledMetricSet
							.contains("usedSpace"))
						details.put(
								"usedSpace",
								String.valueOf((fs.getTotalSpace() - fs
										.getUsableSpace()) / MBYTE));

					if (mhsEnabledMetricSet
							.contains("type"))
						details.put("type",
								fs.type());

					if (mhsEnabledMetricSet
							.contains("diskName"))
						details.put(
								"diskName",
								fs.toString().split(" ")[0]);

					if (mhsEnabledMetricSet
							.contains("readOnly"))
						details.put(
								"readOnly",
								String.valueOf(fs.isReadOnly()));

					// Gson turns the string map into a JSON object; two stores whose toString
					// starts with the same token share one key, and the later one wins.
					mjoFsDetails.add(fs.toString().split(" ")[0],
							moGson.toJsonTree(details));

				}

			}
			mjoFsDetails.addProperty("unit", "MB");
			mjoFsDetails.addProperty("metricType",
					"filesystem");
			// The epoch is the current time in milliseconds, stored as a string.
			mjoFsDetails.addProperty("epoch",
					Long.toString(Instant.now().toEpochMilli()));
			mjoPayload.add("system", mjoFsDetails);

			// Anonymous Message subclass whose instance initializer sets the fields; the payload
			// string is taken at construction time.
			postMessage(new Message() {
				{
					setProducer("FileSystemMonitor");
					setTopics("filesystem");
					setMessage(mjoPayload.toString());
				}
			});

		} catch (Exception e) {
			// Any failure during collection or posting is only logged, so this run publishes
			// nothing and execute still returns normally.
			mLogger.error(e);
		}

	}

	@Override
	public void deflate() throws Exception {
	}

	@Override
	public void register() throws Exception {
	}

	@Override
	public void unregister() throws Exception {
	}

	@Override
	public void cleanup() throws Exception {
	}
}
