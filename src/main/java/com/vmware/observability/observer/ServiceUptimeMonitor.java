/*
 * Watches which enabled services keep reporting and asks for a restart of those that fall silent.
 * The service list comes from the services table rows with status 1 and is reloaded from execute
 * at most once a minute; each reload stamps every service with the load time. Each incoming
 * message is a JSON array of objects carrying serviceName, and each listed service gets the
 * current epoch second. issueRestart then flags every service whose stamp is older than that
 * second. Nothing is checked until the warm-up cut-off set in onStart has passed.
 */
package com.vmware.observability.observer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileInputStream;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service uptime monitoring
 */
public class ServiceUptimeMonitor extends Daemon {

	private Cache moCache = Cache.getInstance();
	private Sqlite moSqlite = Sqlite.getInstance();

	/**
	 * Service name to the epoch second it last reported or was loaded from the database. Names
	 * seen in messages are added even when the table does not list them, and stay until the next
	 * reload clears the map.
	 */
	private HashMap<String, Long> mhmEnabledServices;
	/**
	 * Service name to the epoch second a restart request was last sent for it. An entry blocks
	 * repeat requests until the wait time passes or the service reports again.
	 */
	private HashMap<String, Long> mhmRestartsIssued;

	private short mshRestartWaitTime = 0;
	/**
	 * Epoch second at or after which execute reloads the service list.
	 */
	private long mlReloadTimer = 0;
	private long mlUptimeCutOff = 0;
	private JsonParser moJsonParser;

	private static Log mLogger = LogFactory.getLog(ServiceUptimeMonitor.class);

	public ServiceUptimeMonitor() throws ClassNotFoundException {
		super(mLogger);
		moJsonParser = new JsonParser();
		mhmRestartsIssued = new HashMap<String, Long>();
		mhmEnabledServices = new HashMap<String, Long>();
	}

	@Override
	public void register() throws Exception {
		// Empty right now
	}

	@Override
	public boolean onStart() throws Exception {

		Long warmUptime = Long.parseLong(moCache.getObservabilitySetting("system.warmup.time.secs"));
		try (Scanner uptimeScanner = new Scanner(new FileInputStream("/proc/uptime"))) {
			// The first field of /proc/uptime is seconds since boot with a fraction, truncated
			// here.
			mlUptimeCutOff = (long) Double.parseDouble(uptimeScanner.next());
		}
		// This should always be 1 minute in the future
		mlReloadTimer = Instant.now().getEpochSecond() + 60;

		// Only a recent boot turns the cut-off into an epoch, equal to now minus uptime plus
		// warm-up. For example, now 1000000, uptime 100 and warm-up 300 give 1000200, so work
		// starts 200 seconds from now. Otherwise the field keeps the small uptime count, which is
		// below any current epoch, so execute never skips.
		if (mlUptimeCutOff < warmUptime)
			mlUptimeCutOff = (mlReloadTimer - mlUptimeCutOff - 60) + warmUptime;

		cacheMonitorableServices();
		return true;
	}

	@Override
	protected void execute(Message message) throws Exception {
		JsonArray joMessage;
		JsonObject joService;
		Iterator<JsonElement> iterator;
		Long epochNow = Instant.now().getEpochSecond();

		if (mlUptimeCutOff > epochNow) {
			mLogger.debug("System warming up, skipping maintenance work");
			return;
		}
		// Reloading before the stamping loop keeps the reload from overwriting this message's
		// stamps.
		if (epochNow >= mlReloadTimer) {
			mlReloadTimer = epochNow + 60; // reload the cache every minute
			cacheMonitorableServices();
		}

		joMessage = (JsonArray) moJsonParser.parse(message.getMessage());
		iterator = joMessage.iterator();

		// Loop through the recived data and update the epic time so we know when
		// a service stopped reporting for monitoring and possibly restarting it
		while (iterator.hasNext()) {
			joService = (JsonObject) iterator.next();
			// The stamp equals epochNow, so issueRestart passes over every service named in this
			// message.
			mhmEnabledServices.put(joService.get("serviceName").getAsString(), epochNow);
			// Service started to report, so remove from restart list if found
			mhmRestartsIssued.remove(joService.get("serviceName").getAsString());
		}

		issueRestart(epochNow);

		message = null;
	}

	@Override
	public void deflate() throws Exception {
		// Not used in this plugin
	}

	@Override
	protected void execute() throws Exception {
	}

	private void issueRestart(Long epochNow) {
		mhmEnabledServices.forEach((K, V) -> {
			// not reported in since when we cached services
			if (V < epochNow) {
				if (!mhmRestartsIssued.containsKey(K)) {
					mhmRestartsIssued.put(K, epochNow);
					// Register 0 health so the service monitor issues a restart
					// message or restart service directly
					moCache.insertIntoObserverValuesTable(K, "health", 0.0, 100.0);
					// The posted JSON maps the service name to a health record with status 0,
					// factor 100, pid -1 and action 1, matching the zero health just stored.
					postMessage(new Message() {
						{
							setTopics("observer");
							setProducer("ServiceUptimeMonitor");
							setMessage(String.format("{ \"%s\" : " + "{\"serviceName\" : \"%s\", \"pid\" : \"-1\", "
									+ "\"status\" : %d," + "\"factor\" : %d, " + "\"metricType\" : \"Health\", "
									+ "\"action\" : 1} }", K, K, 0, 100));
						}
					});
				} else if (epochNow > (mhmRestartsIssued.get(K) + mshRestartWaitTime)) {
					mhmRestartsIssued.remove(K);
				}
			}
		});
	}

	@Override
	public void unregister() throws Exception {
		// Empty right now
	}

	@Override
	public void cleanup() throws Exception {
		// Runs from onStop and drops every reference and map that execute relies on.
		moCache = null;
		moSqlite = null;
		moJsonParser = null;

		if (mhmRestartsIssued != null && mhmRestartsIssued.size() > 0)
			mhmRestartsIssued.clear();
		if (mhmEnabledServices != null && mhmEnabledServices.size() > 0)
			mhmEnabledServices.clear();

		mhmEnabledServices = null;
		mhmRestartsIssued = null;
	}

	private void cacheMonitorableServices() {
		SQLResult results = null;
		try {
			Long epoch = Instant.now().getEpochSecond();
			// The map is replaced only when the query returns a result, and every enabled service
			// gets the same load epoch, which restarts its silent window.
			results = moSqlite.query(Constants.gsDefaultSqliteDbPath, "SELECT name FROM services WHERE status = 1");
			if (results != null) {
				mhmEnabledServices.clear();
				while (results.hasNext()) {
					mhmEnabledServices.put((String) results.next().get(0), epoch);
				}
				results.destroy();
				results = null;
			}
			// Re-read on each reload. A value outside the short range makes parseShort throw
			// NumberFormatException, which is not the exception caught below. An SQLException
			// skips this line and keeps the previous wait time.
			mshRestartWaitTime = Short.parseShort(moCache.getObservabilitySetting("service.start.wait.time.secs"));
		} catch (SQLException sqle) {
		}
	}

	@Override
	public void onStop() throws Exception {
		cleanup();
	}
}
