/*
 * Reacts to dispatch messages that list processes: for each thread of each listed process it reads
 * one file under /proc/<pid>/task/<tid>/ and posts a JSON message on the "collector" topic for
 * each process. onStart runs init, which reads observability.properties and then the JSON config
 * that supplies the per-thread file suffix; collectMetric depends on that suffix. Within one
 * message, getServiceDataFromMessage sets the current pid and service name, getThreadData fills
 * the thread id set, collectMetric reads each thread's file into the shared map, and
 * publishToEventBus builds the payload and clears the shared set and map. These steps pass their
 * state through fields, so they must run in this order.
 */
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Instrumented Daemon Plugin, collects thread stack data and posts it to the collector
 */
public class ThreadStackCollectorPlugin extends Daemon {
	/** logger **/
	public static Log logger = LogFactory.getLog(ThreadStackCollectorPlugin.class);

	public ThreadStackCollectorPlugin() {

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
			// init loads the file suffix that collectMetric appends to every thread path.
			init();

		} catch (Exception e) {
			// A failed init is logged, and start reports failure.
			Prints.printObjectState(ThreadStackCollectorPlugin.class, this, logger);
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

			getServiceDataFromMessage(msg.getMessage());

		}

	}

	/**
	 * @param fileName
	 * @return - file contents, each line ending with a newline
	 * @throws IOException
	 */
	public String readFileToString(String fileName) throws IOException {
		// Line terminators are normalized, so a file holding "a\r\nb" returns "a\nb\n", and an
		// empty file returns "". The reader is closed even when a read throws.
		BufferedReader br = new BufferedReader(new FileReader(fileName));
		try {
			StringBuilder sb = new StringBuilder();

			String line = br.readLine();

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
			// The payload must be a JSON array of objects, each with "pid" and "serviceName". Any
			// other top-level shape throws, and the catch below handles it.
			JsonArray jsonArray = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
			Iterator<JsonElement> jsonIterator = jsonArray.iterator();

			while (jsonIterator.hasNext()) {

				JsonElement currentElement = jsonIterator.next();
				JsonObject jsonObject = (JsonObject) moJsonParser
						.parse(currentElement.getAsJsonObject().toString());

				msCurrentpid = jsonObject.get("pid").getAsString();
				msCurrentServiceName = jsonObject.get("serviceName").getAsString();

				/* Gets thread ids */
				getThreadData();

				/* For each threads of a process */

				Iterator threadIdIter = moThreadIdList.iterator();
				// Each thread id maps to its raw file text, or to null when the file is missing or
				// unreadable.
				while (threadIdIter.hasNext()) {
					msCurrentThreadid = (String) threadIdIter.next();

					/* Gets the stack data for a thread. */
					moThreadMetricMap.put(msCurrentThreadid, collectMetric());
				}

				// Posts once per process, even when no thread ids were found; the "threads" map is
				// then empty.
				publishToEventBus();
			}
		} catch (Exception e) {
			// Any failure ends the loop. Processes handled earlier were already posted, and later
			// ones are skipped.
			Prints.printObjectState(ThreadStackCollectorPlugin.class, this, logger);
			e.printStackTrace();
		}

	}

	/*
	 * publishes to event bus
	 */
	void publishToEventBus() {

		JsonObject tempJson = new JsonObject();
		// With service "svc" and thread "43", the payload is
		// {"svc":{"epoch":...,"serviceName":"svc","metricType":"stack","threads":{"43":...}}}.
		tempJson.addProperty("epoch", Instant.now().toEpochMilli());
		tempJson.addProperty("serviceName", msCurrentServiceName);
		tempJson.addProperty("metricType", "stack");
		tempJson.add("threads", moGsonobj.toJsonTree(moThreadMetricMap));

		JsonObject finalJson = new JsonObject();
		finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));

		/* Clear the contents */
		moThreadMetricMap.clear();
		// toJsonTree has already copied the map into JSON elements, so clearing the map now leaves
		// the built payload unchanged.
		moFailedThreadIdList.clear();
		moThreadIdList.clear();

		// An anonymous subclass whose instance initializer sets the body, producer and topic.
		Message collectorDataMessage = new Message() {
			{
				setMessage(finalJson.toString());
				setProducer("ThreadStackCollectorPlugin");
				setTopics("collector");
			}
		};

		postMessage(collectorDataMessage);
	}

	/**
	 * Reads the metric file for the current thread id.
	 */
	String collectMetric() {

		// The suffix is appended with no separator. With pid "42", thread "43" and a suffix of
		// "/stack", the path is "/proc/42/task/43/stack".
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

			// A missing file, for example from a thread that has already exited, gives a null
			// entry for that thread.
			return null;
		}

		try {
			String data = readFileToString(file);
			return data;

		} catch (Exception e) {
			Prints.printObjectState(ThreadStackCollectorPlugin.class, this, logger);
			e.printStackTrace();
		}

		// A failed read is logged and also gives null.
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

		InputStream stream = PluginManager.class.getResourceAsStream("/observability.properties");

		// The path is absolute, so the file is resolved from the classpath root through
		// PluginManager's class.
		if (stream == null) {
			throw new ExceptionInInitializerError(
					MessageConstants.gsFailedToLoadObservabilityProperties);
		}

		Settings settings = new Settings();
		try {
			settings.readFrom(stream);
		} finally {
			// The stream is closed even if parsing the properties fails.
			stream.close();
		}

		String pluginJsonFilePath = settings.getStringProperty("metriclist.json.path");

		if (pluginJsonFilePath == null) {
			throw new ExceptionInInitializerError(MessageConstants.gsNoPluginPathProvided);
		}

		logger.debug("path : " + pluginJsonFilePath);
		loadPluginConfig(pluginJsonFilePath);

	}

	/**
	 * Getting thread data for the current pid
	 */
	void getThreadData() {

		moThreadIdList.clear();
		// /proc/<pid>/task/ holds one directory per thread, named by its thread id. If the
		// directory is absent, listFiles returns null, the NullPointerException is caught, and the
		// set stays empty.
		moFileHandle = new File(String.format("%s%s%s", "/proc/", msCurrentpid, "/task/"));

		try {
			moListOfFiles = moFileHandle.listFiles();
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
			// The top-level value must be a JSON object, or the cast throws.
			jsonObj = (JsonObject) moJsonParser.parse(reader);
		} finally {
			reader.close();
		}

		Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();

		while (jsonIter.hasNext()) {
			String key = jsonIter.next().getKey();

			// Only an entry named "stack", in any letter case, is used. Its "file" gives the path
			// suffix and its "keys" is read as a list of strings.
			if (key.equalsIgnoreCase("stack")) {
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
	/**
	 * Maps each thread id to the raw text of its file, for the process now being handled.
	 */
	private HashMap<String, String> moThreadMetricMap = new HashMap<String, String>();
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
