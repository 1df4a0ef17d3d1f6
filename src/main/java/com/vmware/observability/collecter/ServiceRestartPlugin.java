/*
 * Restarts failed services on request and follows each restart to an outcome recorded in a local
 * SQLite database. For each incoming message, execute(Message) first settles earlier restarts.
 * updateStatus runs each in-progress service's status command and marks the restart successful.
 * forceHeal may kill the process of one service whose restart has outlived its heal timeout.
 * processRequest then records and fires the new restart unless it is judged a storm or a
 * duplicate. Every outcome is published to the systemHealth topic as an "autoheal" JSON object
 * through post.
 */
package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.observer.ObserverUtils;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.LogFactory;

public class ServiceRestartPlugin extends Daemon {
	static {
		// Runs when the class is initialized, before any constructor, so the shared logger is
		// already set when the constructor passes it to Daemon.
		ObserverUtils.mLogger = LogFactory.getLog(ServiceRestartPlugin.class);
	}
	/**
	 * Holds the service name and pid of the request being handled and is reused across messages;
	 * isStormRequest and isDuplicateRequest read it, so processRequest must fill it before calling
	 * them.
	 */
	ServiceData moCurrentServiceData = new ServiceData();
	private int miStormWindowInSeconds;
	@SuppressWarnings("unused")
	private int miDefaultKillWindowInSeconds;
	private HashMap<String, String> moMetricMap = new HashMap<String, String>();
	private Sqlite moSqliteInstance;
	private Cache moCache;
	private SubProcess moSubprocess = new SubProcess();
	private Gson moGsonobj = new Gson();
	private JsonParser moJsonParser = new JsonParser();
	private DateTimeFormatter moFormatPatternString = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Table and column names in the SQLite database; rows of servicehistory carry status "1"
	 * (restart in progress), "2" (restart confirmed) or "3" (process force-killed).
	 */
	public static final String RESTART_CMD_COL = "restartcmd";
	public static final String STATUS_CMD_COL = "statuscmd";
	public static final String STATUS_SUC_COL = "successstatus";
	public static final String STATUS_FAIL_COL = "failurestatus";
	public static final String HEALTIMEOUT_COL = "healtimeout";
	public static final String SERVICEHISTORY_TABLE = "servicehistory";
	public static final String SERVICES_TABLE = "services";
	public static final String SERVICENAME_COL = "name";
	public static final String RESTART_TIME_COL = "restarttime";
	public static final String CURRENT_PID_COL = "currentpid";
	public static final String STATUS_COL = "status";

	/**
	 * Constructor to initialize the {@link Daemon} with the shared observer
	 * logger.
	 */
	public ServiceRestartPlugin() {
		super(ObserverUtils.mLogger);
	}

	@Override
	public void register() {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingRegister);
	}

	@Override
	public void unregister() {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	@Override
	public void cleanup() {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The <strong>ServiceRestartPlugin</strong> overrides this method in order to get
	 * {@link Sqlite} and {@link Cache} instances from the
	 * {@link Sqlite#getInstance()} and {@link Cache#getInstance()} methods
	 * respectively.
	 * </p>
	 */
	@Override
	public boolean onStart() throws ClassNotFoundException, SQLException {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingStart);
		// Both singletons go into fields that processRequest, updateStatus and forceHeal use, so
		// this must run before any message is handled.
		moSqliteInstance = Sqlite.getInstance();
		moCache = Cache.getInstance();
		return true;
	}

	@Override
	public void onStop() throws SQLException {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingStop);
	}

	@Override
	public void execute() {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingExecute);
	}

	@Override
	public void deflate() {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Inbuilt method to accept the Message passed to the plugin API.
	 * 
	 */
	@Override
	protected void execute(Message message) throws Exception {
		ObserverUtils.mLogger.info(LogMessageConstants.gsLogInvokingExecute);
		try {
			// Read again for every message, so a changed setting takes effect on the next one; a
			// missing or non-numeric value throws NumberFormatException, which the catch below
			// prints and rethrows.
			miStormWindowInSeconds = Integer.parseInt(Cache.getInstance().getObservabilitySetting("stromwindow"));
			// Earlier restarts are settled before the new request is checked, so the status
			// changes made here are already in the tables when the storm and duplicate checks run.
			updateStatus();
			forceHeal();
			processRequest(message.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			Prints.printObjectState(ServiceRestartPlugin.class, this, ObserverUtils.mLogger);
			throw e;
		}
	}

	/**
	 * Process request identifies whether the request is duplicate or storm
	 * and process normal request by firing command on sub-process.
	 * 
	 * @param message
	 * @throws Exception
	 */
	private void processRequest(String message) throws Exception {
		// Each value of the object holds serviceName and pid, e.g.
		// {"a":{"serviceName":"svc","pid":42}}; every entry overwrites the shared ServiceData, so
		// only the last entry is acted on, and an empty object leaves the previous request's
		// values in place.
		JsonObject jsonObj = moJsonParser.parse(message).getAsJsonObject();
		Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();
		while (jsonIter.hasNext()) {
			String key = jsonIter.next().getKey();
			JsonObject value = jsonObj.get(key).getAsJsonObject();
			moCurrentServiceData.serviceName = value.get("serviceName").getAsString();
			moCurrentServiceData.previousPid = value.get("pid").getAsInt();
		}
		ObserverUtils.mLogger.debug("ServiceName : [" + moCurrentServiceData.serviceName + "] pid : ["
				+ moCurrentServiceData.previousPid + "]");
		// Both checks return false when their query throws SQLException, so a database error lets
		// the restart go ahead.
		if (!isStormRequest() && !isDuplicateRequest()) {
			ObserverUtils.mLogger.debug(" Inserting into DB for service " + moCurrentServiceData.serviceName + " pid : "
					+ moCurrentServiceData.previousPid);
			// The row is written with status "1" before any command fires, so the next
			// updateStatus and forceHeal passes already find this restart in progress.
			moCache.InsertIntoServiceHistoryTable(moCurrentServiceData.serviceName,
					Integer.toString(moCurrentServiceData.previousPid), "1");
			SQLResult rs = moSqliteInstance.getValues(Constants.gsDefaultSqliteDbPath, SERVICES_TABLE,
					new String[] { RESTART_CMD_COL }, new String[] { SERVICENAME_COL },
					new String[] { moCurrentServiceData.serviceName });
			// Each matching services row fires its own restart command through bash without
			// waiting; a service with no row is still recorded as in progress, but nothing is
			// started.
			while (rs.hasNext()) {
				ArrayList<String> row = rs.next();
				ObserverUtils.mLogger.debug(" Firing restart command : " + row.get(0));
				executeSubprocessAsync(new String[] { "/bin/bash", "-c", row.get(0) });
			}
		} else {
			ObserverUtils.mLogger.debug("May be duplicate or storm request, ignoring " + moCurrentServiceData.serviceName);
		}
	}

	/**
	 * Any row returned for the current service counts as a duplicate; a SQLException is printed
	 * and treated as no duplicate.
	 */
	public boolean isDuplicateRequest() {
		Hashtable<String, Integer> result;
		try {
			result = moCache.isRestartInProgress(moCurrentServiceData.serviceName);
			return (result.size() > 0);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean isStormRequest() {
		try {
			// start of the storm window, counted back from now by the
			// configured window length in seconds
			String time = ZonedDateTime.now().minusSeconds(miStormWindowInSeconds).format(moFormatPatternString);
			// Example: with a 300-second window at 12:10:00 the cutoff is 12:05:00, and any
			// restart request recorded for the service after it makes this a storm.
			Hashtable<String, Integer> cache = moCache.getRestartRequestAfter(moCurrentServiceData.serviceName, time);
			ObserverUtils.mLogger.debug(" isStormrequest time" + (cache.size() > 0) + ": " + time);
			return (cache.size() > 0);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * updateStatus method is to check the status of restart action.
	 * 
	 * @throws SQLException
	 */
	private void updateStatus() throws SQLException {
		// Keyed by service name, so when several in-progress rows share a name, only the pid of
		// the last row read is checked.
		Hashtable<String, ServiceData> statusTable = new Hashtable<String, ServiceData>();
		try {
			SQLResult rs = moSqliteInstance.getValues(Constants.gsDefaultSqliteDbPath, SERVICEHISTORY_TABLE,
					new String[] { SERVICENAME_COL, CURRENT_PID_COL }, new String[] { STATUS_COL },
					new String[] { "1" });
			while (rs.hasNext()) {
				ArrayList<String> row = rs.next();
				ObserverUtils.mLogger.debug(" restart alreadyInProgress for Service : " + row.get(0));
				ServiceData currentService = new ServiceData();
				currentService.serviceName = row.get(0);
				currentService.previousPid = Integer.parseInt(row.get(1));
				statusTable.put(row.get(0), currentService);
			}
			if (!statusTable.isEmpty()) {
				for (String name : statusTable.keySet()) {
					SQLResult statusSet = moSqliteInstance.getValues(Constants.gsDefaultSqliteDbPath, SERVICES_TABLE,
							new String[] { STATUS_CMD_COL, STATUS_SUC_COL, STATUS_FAIL_COL },
							new String[] { SERVICENAME_COL }, new String[] { name });

					while (statusSet.hasNext()) {

						ArrayList<String> row = statusSet.next();
						ObserverUtils.mLogger.debug(" status command : " + String.format(row.get(0), name));

						statusTable.get(name).statusCmd = row.get(0);
						statusTable.get(name).statusSuccess = row.get(1);
						statusTable.get(name).statusFailure = row.get(2);

						// Only SubProcessException is handled per service; an IOException or
						// InterruptedException from the command falls to the outer catch and ends
						// the whole pass.
						try {

							// A restart counts as successful only when the command's output
							// contains the configured success text; otherwise the row stays at "1"
							// and is checked again on the next message, when forceHeal may kill
							// it.
							String result = executeSubProcess(statusTable.get(name));
							ObserverUtils.mLogger.debug("Subprocess RESULT : " + result);
							if (result.contains(row.get(1))) {
								moCache.UpdateServiceHistoryTable(name, statusTable.get(name).previousPid, "2");
								ObserverUtils.mLogger.debug(" updating status SUCCESSFUL RESTART");
								post(name, "2", Integer.toString(statusTable.get(name).previousPid));
							}

						} catch (SubProcessException e) {
							e.printStackTrace();
						}

					}

				}
			} else {
				ObserverUtils.mLogger.debug(" no restart IN progress");
			}
		} catch (SQLException e) {
			// Errors are printed and swallowed, so execute still goes on to forceHeal and the new
			// request.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * forceHeal method is to kill the process if service fails to restart
	 * within a certain time. Only the first in-progress service that has a
	 * configured heal timeout is handled per call.
	 */
	private void forceHeal() {
		HashMap<String, ServiceData> restartInProgress = new HashMap<String, ServiceData>();
		try {
			SQLResult rs = moSqliteInstance.getValues(Constants.gsDefaultSqliteDbPath, SERVICEHISTORY_TABLE,
					new String[] { SERVICENAME_COL, CURRENT_PID_COL, RESTART_TIME_COL }, new String[] { STATUS_COL },
					new String[] { "1" });

			while (rs.hasNext()) {
				ServiceData service = new ServiceData();
				ArrayList<String> row = rs.next();
				service.serviceName = row.get(0);
				service.previousPid = Integer.parseInt(row.get(1));
				service.restartTime = row.get(2);
				ObserverUtils.mLogger.debug(" restart alreadyInProgress for Service : " + row.get(0));
				restartInProgress.put(row.get(0), service);
			}

			if (!restartInProgress.isEmpty()) {
				for (String serviceName : restartInProgress.keySet()) {
					SQLResult statusSet = moSqliteInstance.getValues(Constants.gsDefaultSqliteDbPath, SERVICES_TABLE,
							new String[] { HEALTIMEOUT_COL }, new String[] { SERVICENAME_COL },
							new String[] { serviceName });

					while (statusSet.hasNext()) {
						ArrayList<String> row = statusSet.next();
						ObserverUtils.mLogger.debug(" graceHealtime: " + String.format(row.get(0), serviceName));

						// A blank timeout skips that row, so such a service is never force-killed
						// and does not use up this call's single check.
						if (row.get(0).trim().isEmpty()) {
							continue;
						}
						// A non-numeric timeout throws NumberFormatException; the handler below
						// catches only SQLException, so the exception propagates out of execute
						// and the new request is not processed.
						restartInProgress.get(serviceName).forceHealTimeout = Integer.parseInt(row.get(0));

						ServiceData currentService = restartInProgress.get(serviceName);

						if (zonedDateTimeDifference(currentService.restartTime, currentService.forceHealTimeout)) {
							executeAndPost(currentService);
						}
						return;
					}
				}
			}

		} catch (SQLException e) {
			ObserverUtils.mLogger.error(e.getMessage());
			e.printStackTrace();

		}

	}

	/**
	 * Starts kill -9 on the recorded pid without waiting for it, then marks the row "3" and
	 * publishes it; the status is "3" even when the kill could not be started, so the row leaves
	 * the in-progress state either way.
	 */
	void executeAndPost(ServiceData serviceData) {
		String statusVal = "";
		try {
			executeSubprocessAsync(new String[] { "/bin/bash", "-c", "kill -9 " + serviceData.previousPid });
			statusVal = "3";

		} catch (IOException e) {
			e.printStackTrace();
			statusVal = "3";
		}
		moCache.UpdateServiceHistoryTable(serviceData.serviceName, serviceData.previousPid, statusVal);
		post(serviceData.serviceName, statusVal, Integer.toString(serviceData.previousPid));
	}

	/**
	 * Returns whether more than healtimeout seconds have passed since restartTime, which must
	 * match yyyy-MM-dd HH:mm:ss. Example: a restart at 10:00:00 UTC checked at 10:02:30 UTC is 150
	 * seconds old, so a timeout of 120 gives true and a timeout of 150 gives false, because the
	 * comparison is strict.
	 */
	boolean zonedDateTimeDifference(String restartTime, int healtimeout) {
		ZonedDateTime dateTime1 = ZonedDateTime.now();
		// restartTime is SQLite's CURRENT_TIMESTAMP, which is UTC.
		ZonedDateTime dateTime2 = LocalDateTime.parse(restartTime, moFormatPatternString).atZone(ZoneOffset.UTC);
		// This difference runs the other way and is negative for a past restart; it is only
		// logged.
		long val = ChronoUnit.SECONDS.between(dateTime1, dateTime2);

		ObserverUtils.mLogger.debug(" d1:[ " + dateTime1 + "[d2]:" + dateTime2 + "differnece " + val);

		return ChronoUnit.SECONDS.between(dateTime2, dateTime1) > healtimeout;
	}

	/**
	 * Mutable holder filled from a message or from query rows; each caller sets only the fields it
	 * needs, and the rest keep their defaults.
	 */
	class ServiceData {
		String serviceName;
		int previousPid;
		String statusCmd;
		String statusSuccess;
		String statusFailure;
		int forceHealTimeout;
		String restartTime;

	}

	/**
	 * post is a wrapper around postMessage to publish the restart status to
	 * the messageBus
	 * 
	 * @param serviceName,
	 *            serviceName
	 * @param status,
	 *            statusVal
	 * @param oldpid,
	 *            old process id
	 */
	void post(String serviceName, String status, String oldpid) {

		// The map is a field reused across calls, but all six keys are overwritten each time, so
		// nothing from an earlier post survives; epoch and timeStamp come from separate clock
		// reads and may differ slightly.
		moMetricMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
		moMetricMap.put("serviceName", serviceName);
		moMetricMap.put("pid", oldpid);
		moMetricMap.put("timeStamp", Instant.now().toString());
		moMetricMap.put("metricType", "restart");
		moMetricMap.put("status", status);

		final JsonObject finalJson = new JsonObject();
		// Published as {"autoheal":{...}} with every value a string, e.g. status "2" and pid
		// "1234".
		finalJson.add("autoheal", moGsonobj.toJsonTree(moMetricMap));
			// The anonymous Message subclass sets its fields in an instance initializer and can
			// capture finalJson because that variable is final.
			postMessage(new Message() {
				{
					setMessage(finalJson.toString());
					setProducer("ServiceRestartPlugin");
					setTopics("systemHealth");
				}
			});
		}
	



	/**
	 * executeSubprocessAsync starts the command as a separate process without
	 * waiting for it to finish.
	 * 
	 * @param command,
	 *            command strings
	 * @throws IOException
	 */
	private void executeSubprocessAsync(String[] command) throws IOException {
		// start returns as soon as the process is launched; the Process handle is dropped, so its
		// exit code and output are never read.
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.start();

	}

	/**
	 * The status command is used as a format string, so a %s in it receives the service name; the
	 * command runs through bash, and updateStatus searches the returned text for the success
	 * string.
	 */
	private String executeSubProcess(ServiceData service)
			throws SubProcessException, IOException, InterruptedException {
		return moSubprocess
				.execute(new String[] { "/bin/bash", "-c", String.format(service.statusCmd, service.serviceName) });
	}
}
