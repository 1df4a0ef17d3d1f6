package com.vmware.observability.thread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.common.Settings;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Instrumented Daemon Plugin, collects thread proc data and posts it to the collector
 */
public class ThreadProcCollectorPlugin extends Daemon {
	/** logger **/
	public static Log logger = LogFactory.getLog(ThreadProcCollectorPlugin.class);

	public ThreadProcCollectorPlugin() {

		super(logger);
	}

	/**
	 * called on register
	 */
	public void register() {
		logger.info(LogMessageConstants.gsLogInvokingRegister);

	}

	/**
	 * unregister from system plugin operation
	 */
	public void unregister() {
		logger.info(LogMessageConstants.gsLogInvokingUnRegister);

	}

	/**
	 * cleanup of plugin operation
	 */
	public void cleanup() {
		logger.info(LogMessageConstants.gsLogInvokingCleanup);
	}

	public boolean onStart() {
		logger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			init();

		} catch (Exception e) {
			// A failed init is logged, and start reports failure.
			Prints.printObjectState(ThreadProcCollectorPlugin.class, this, logger);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void onStop() {
		logger.info(LogMessageConstants.gsLogInvokingStop);
	}

	public void execute() {

		/*
		 * do nothing. we are not using the main thread of daemon.
		 */

	}

	public void execute(Message msg) {

		/*
		 * Collect data only when the message has topic MetricCollectionTask
		 * and is produced by the plugin named MonitorAndPidDispatcherPlugin
		 */

		if (msg.getTopic().equals("MetricCollectionTask")
				&& msg.getProducer().equalsIgnoreCase("MonitorAndPidDispatcherPlugin")) {

			// The topic must match exactly, but the producer name is compared ignoring case.
			getServiceDataFromMessage(msg.getMessage());

		}

	}

	/**
	 * @param fileName
	 * @return - file contents, each line ending with a newline
	 * @throws IOException
	 */
	public String readFileToString(String fileName) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			StringBuilder sb = new StringBuilder();

			String line = br.readLine();

			// readLine strips line terminators, and every line, including the last, gets "\n"
			// back. CRLF input therefore comes back as LF.
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = br.readLine();
			}

			return sb.toString();

		} finally {
			br.close();
		}

	}

	void getServiceDataFromMessage(final String jsonArrayOfObjects) {

		try {
			// Input is expected to be a JSON array of objects, each with "pid" and "serviceName".
			// A failure on any element ends processing of all later elements.
			JsonArray jsonArray = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jsonArray.iterator();

			while (jsonIterator.hasNext()) {

				JsonElement currentElement = jsonIterator.next();
				JsonObject jsonObject = (JsonObject) moJsonParser
						.parse(currentElement.getAsJsonObject().toString());

				// The current pid, service name and thread id are kept in fields that
				// getThreadData, collectProcMetric and publishToEventBus read, so they must be set
				// before those calls.
				msCurrentpid = jsonObject.get("pid").getAsString();
				msCurrentServiceName = jsonObject.get("serviceName").getAsString();

				/* Gets thread ids */
				getThreadData();

				/* For each threads of a process */
				Iterator threadIdIter = moThreadIdList.iterator();
				while (threadIdIter.hasNext()) {
					msCurrentThreadid = (String) threadIdIter.next();

					/* Gets the proc metric map for a thread. */
					moThreadMetricMap.put(msCurrentThreadid,
							covertProcMetricToMap(collectProcMetric()));
				}

				// One message is posted per pid, after all of its threads have been collected.
				publishToEventBus();

			}
		} catch (Exception e) {
			Prints.printObjectState(ThreadProcCollectorPlugin.class, this, logger);
			e.printStackTrace();
		}

	}

	/*
	 * publishes to event bus
	 */
	void publishToEventBus() {

		// Output shape: {serviceName: {"epoch", "serviceName", "metricType":"proc", "threads":
		// {threadId: {name: value}}}}.
		JsonObject tempJson = new JsonObject();
		tempJson.addProperty("epoch", Instant.now().toEpochMilli());
		tempJson.addProperty("serviceName", msCurrentServiceName);
		tempJson.addProperty("metricType", "proc");
		tempJson.add("threads", moGsonobj.toJsonTree(moThreadMetricMap));

		JsonObject finalJson = new JsonObject();
		// finalJson is fully built before the shared collections are cleared below, so clearing
		// cannot change the posted payload. The clearing keeps one pid's threads out of the next
		// one.
		finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));

		/* Clear the contents */
		moThreadMetricMap.clear();
		moFailedThreadIdList.clear();
		moThreadIdList.clear();

		Message collectorDataMessage = new Message() {
			{
				setMessage(finalJson.toString());
				setProducer("ThreadProcCollectorPlugin");
				setTopics("collector");
			}
		};

		postMessage(collectorDataMessage);
	}

	/**
	 * Reads the metric file for the current thread id.
	 */
	String collectProcMetric() {

		// mofilename is appended with no separator, so it must begin with "/". For example,
		// "/status" with pid 42 and thread 43 gives "/proc/42/task/43/status".
		String file = String.format("%s%s%s%s%s", "/proc/", msCurrentpid, "/task/",
				msCurrentThreadid, mofilename);

		File path = new File(file);

		/*
		 * If the file doesn't exist, then put the thread id to failed list
		 */
		if (!path.exists()) {

			moFailedThreadIdList.add(msCurrentThreadid);

			if (logger.isDebugEnabled()) {
				logger.debug("Failed fetch for pid : " + msCurrentpid + " threadID : "
						+ msCurrentThreadid + file);
			}

			// A thread can exit between listing and reading. The null returned here becomes an
			// empty metric map for that thread id.
			return null;
		}

		try {
			String data = readFileToString(file);
			return data;

		} catch (Exception e) {
			Prints.printObjectState(ThreadProcCollectorPlugin.class, this, logger);
			e.printStackTrace();
		}

		return null;

	}

	public void deflate() {
		logger.info(LogMessageConstants.gsLogInvokingDeflate);

	}

	/**
	 * Loads plugin config.
	 * 
	 * @throws Exception
	 */
	void init() throws Exception {

		logger.info(LogMessageConstants.gsLogInvokingInit + "/observability.properties");

		// The leading slash resolves the name from the classpath root of PluginManager's class
		// loader.
		InputStream stream = PluginManager.class.getResourceAsStream("/observability.properties");

		if (stream == null) {
			// ExceptionInInitializerError is an Error, not an Exception, so the catch in onStart
			// does not handle it and it propagates out of onStart.
			throw new ExceptionInInitializerError(
					MessageConstants.gsFailedToLoadObservabilityProperties);
		}

		Settings settings = new Settings();
		settings.readFrom(stream);

		String pluginJsonFilePath = settings.getStringProperty("metriclist.json.path");

		if (pluginJsonFilePath == null) {
			throw new ExceptionInInitializerError(MessageConstants.gsNoPluginPathProvided);
		}

		logger.debug("path : " + pluginJsonFilePath);
		loadPluginConfig(pluginJsonFilePath);

	}

	/**
	 * Convert the data to map
	 * 
	 * @param data
	 * @return
	 */
	private HashMap<String, String> covertProcMetricToMap(String data) {

		HashMap<String, String> tempMap = new HashMap<String, String>();

		/* No data could be read for this thread */
		if (data == null) {
			return tempMap;
		}

		// Splitting on newline, then at the first ':' of each line, yields the name and value.
		// After trimming, "Name:\tjava\n" becomes "Name" -> "java".
		StringTokenizer multiTokenizer = new StringTokenizer(data, "\n");

		while (multiTokenizer.hasMoreTokens()) {
			String line = multiTokenizer.nextToken();
			int colon = line.indexOf(':');
			if (colon >= 0) {
				tempMap.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}

		}

		return tempMap;
	}

	/**
	 * Getting thread data for the current pid
	 */
	void getThreadData() {

		moThreadIdList.clear();
		moFileHandle = new File(String.format("%s%s%s", "/proc/", msCurrentpid, "/task/"));

		try {
			moListOfFiles = moFileHandle.listFiles();
			// listFiles returns null when /proc/<pid>/task is missing, for instance after the
			// process exits. The catch then leaves the id set empty, and an empty "threads" object
			// is published.
			for (int fileindex = 0; fileindex < moListOfFiles.length; fileindex++) {
				moThreadIdList.add(moListOfFiles[fileindex].getName());
			}

		} catch (NullPointerException npe) {
			logger.error(npe.getMessage());
			npe.printStackTrace();

		}

	}

	/* load plugin config */
	private void loadPluginConfig(String filename) throws IOException {

		/* get the json string from file */
		JsonReader reader = new JsonReader(new FileReader(filename));

		JsonObject jsonObj;
		try {
			jsonObj = (JsonObject) moJsonParser.parse(reader);
		} finally {
			reader.close();
		}

		Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();

		while (jsonIter.hasNext()) {
			String key = jsonIter.next().getKey();

			// Only the "process" entry, matched ignoring case, configures this plugin. Without it,
			// mofilename stays null.
			if (key.equalsIgnoreCase("process")) {
				JsonObject value = jsonObj.get(key).getAsJsonObject();
				mofilename = value.get("file").getAsString();

				JsonElement yourJson = value.get("keys");

				Type listType = new TypeToken<List<String>>() {
				}.getType();
				moMetricList = moGsonobj.fromJson(yourJson, listType);

			}
		}

	}

	private Set<String> moThreadIdList = new HashSet<String>();
	private Set<String> moFailedThreadIdList = new HashSet<String>();
	private HashMap<String, HashMap<String, String>> moThreadMetricMap = new HashMap<String, HashMap<String, String>>();
	private static final Gson moGsonobj = new Gson();
	private static final JsonParser moJsonParser = new JsonParser();
	private File moFileHandle;
	private File[] moListOfFiles;
	private String msCurrentpid;
	private String msCurrentThreadid;
	private String msCurrentServiceName;
	private List<String> moMetricList;
	private String mofilename;

}
