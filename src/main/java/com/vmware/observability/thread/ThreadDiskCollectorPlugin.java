/*
 * Collects per-thread disk figures for each service named in a dispatch message and posts one JSON
 * message per service. execute(Message) filters the message, and getServiceDataFromMessage walks
 * its array of pid/serviceName objects. For each service, getThreadData lists thread ids under
 * /proc/<pid>/task/, collectDiskMetric reads each thread's file, and populateIO turns it into a
 * map; publishToEventBus then wraps, posts and clears. The current pid, thread id and service name
 * pass between these helpers through instance fields, so each helper relies on its caller having
 * set them first. init, run from onStart, must have loaded the per-thread file suffix from the
 * "disk" config entry.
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
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadDiskCollectorPlugin extends Daemon {
	
	public static Log logger = LogFactory.getLog(ThreadDiskCollectorPlugin.class);
	
	public ThreadDiskCollectorPlugin (){
		super(logger);
	}
	@Override
	public void register(){
		logger.info(LogMessageConstants.gsLogInvokingRegister);
		
	}
	@Override
	public void unregister(){
		logger.info(LogMessageConstants.gsLogInvokingUnRegister);
		
	}
	@Override
	public void cleanup(){
		logger.info(LogMessageConstants.gsLogInvokingCleanup);
		
	}
	@Override
	public boolean onStart(){
		logger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			init();
		} catch (Exception e) {
			Prints.printObjectState(ThreadDiskCollectorPlugin.class,this,logger);
			e.printStackTrace();
		}
		return true;
	}
	@Override
	public void onStop(){
		logger.info(LogMessageConstants.gsLogInvokingStop);
		
	}

	@Override
	public void execute(){
		logger.info("LISTEN MESSAGE execute");
	}
	
	public void execute(Message msg){
		// The topic must match exactly but the producer is compared ignoring case; any other
		// message is dropped without a log line.
		if(msg.getTopic().equals("MetricCollectionTask") && msg.getProducer().equalsIgnoreCase("MonitorAndPidDispatcherPlugin")){
			getServiceDataFromMessage(msg.getMessage());
		}
	}
	
    /**
     * Rebuilds the file line by line and appends "\n" after each line, so the result always ends
     * in a newline; the finally block closes the reader even when a read fails.
     */
    public String readFileToString(String fileName) throws IOException {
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

    /**
     * Clearing first keeps thread ids of the previous service out of this one. File.listFiles
     * returns null when the task directory is missing or unreadable; the length access then
     * throws, the NPE is logged, and the set stays empty, so the service is later published with
     * an empty "threads" object.
     */
    void getThreadData(){
	    moThreadIdList.clear();
		//construct a path by using the current service pid; the thread entries are inside the task folder of the proc directory
		moFileHandle = new File(String.format("%s%s%s","/proc/",msCurrentpid,"/task/"));
		try{
			moListOfFiles =  moFileHandle.listFiles();
			for (int fileindex = 0; fileindex < moListOfFiles.length; fileindex++) {
					moThreadIdList.add(moListOfFiles[fileindex].getName());
				}
		} catch(NullPointerException npe){
			logger.error(npe.getMessage());
			npe.printStackTrace();
		}
	}

    /**
     * Expects a JSON array of objects, each with "pid" and "serviceName". Any exception, such as a
     * missing key or a non-array payload, ends the whole message in the catch below; services
     * earlier in the array have already been posted. Thread ids come from a HashSet, so their
     * order is unspecified.
     */
    void getServiceDataFromMessage(final String jsonArrayOfObjects) {
		try {
			JsonArray jsonArray = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);

			Iterator<JsonElement> jsonIterator = jsonArray.iterator();
			while (jsonIterator.hasNext()) {
				JsonElement currentElement = jsonIterator.next();
				JsonObject jsonObject = (JsonObject) moJsonParser.parse(currentElement.getAsJsonObject().toString());
				msCurrentpid = jsonObject.get("pid").getAsString();
				msCurrentServiceName = jsonObject.get("serviceName").getAsString();

				getThreadData();
				Iterator threadIdIter = moThreadIdList.iterator();
				while (threadIdIter.hasNext())  {
					msCurrentThreadid = (String) threadIdIter.next();
					//Jsonobject key value pairs contain string as key and its value needs to be a map once converted to string, for the plugin requirement all the metric fields need to be grouped at threadid level
					moThreadMetricMap.put(msCurrentThreadid,populateIO(collectDiskMetric()));
				}
				publishToEventBus();
			}
		}catch(Exception e) {
				Prints.printObjectState(ThreadDiskCollectorPlugin.class,this,logger);
				e.printStackTrace();
		}
	}

	/**
	 * Posted shape: {"<serviceName>": {"epoch": <ms>, "serviceName": ..., "metricType": "disk",
	 * "threads": {"<tid>": {<field>: <value>, ...}}}}.
	 */
	void publishToEventBus(){
    	//Jsonobject key value pairs contain string as key and its value needs to be a map once converted to string, for the plugin requirement all the metric fields need to be grouped at threadid level
		JsonObject tempJson =new JsonObject();
		tempJson.addProperty("epoch",Instant.now().toEpochMilli());
		tempJson.addProperty("serviceName",msCurrentServiceName);
		tempJson.addProperty("metricType","disk");
		tempJson.add("threads",moGsonobj.toJsonTree(moThreadMetricMap));

	    JsonObject finalJson = new JsonObject();
		finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));

		// toJsonTree has already built separate JSON trees, so clearing the shared collections
		// here does not change finalJson; it readies them for the next service in the array.
		moThreadMetricMap.clear();
		moFailedThreadIdList.clear();
		moThreadIdList.clear();
		postMessage(new Message() {
			{
				setMessage(finalJson.toString());
				setProducer("ThreadDiskCollectorPlugin");
				setTopics("collector");
			}
		});
	}

	/**
	 * Path example: pid "1234" and thread "1240" give "/proc/1234/task/1240" followed by the
	 * configured suffix. A missing file records the thread as failed and returns null, as does a
	 * read error, and populateIO then maps that thread to an empty map.
	 */
	String collectDiskMetric() {
		String file = String.format("%s%s%s%s%s","/proc/",msCurrentpid,"/task/",msCurrentThreadid,mofilename);
		File path = new File(file);
		if (!path.exists()) {
			moFailedThreadIdList.add(msCurrentThreadid);
			if(logger.isDebugEnabled()) {
				logger.debug("Failed fetch for pid : " + msCurrentpid + " threadID : " + msCurrentThreadid + file );
			}
			return null;
		}
		try {
			return readFileToString(file);
		} catch (Exception e) {
			Prints.printObjectState(ThreadDiskCollectorPlugin.class,this,logger);
			e.printStackTrace();
		}
		return null;
	}
	public void deflate(){
		logger.info(LogMessageConstants.gsLogInvokingDeflate);
		
	}

	//Initializer to read the json filename from observability properties and to load the json config as well
	void init() throws Exception{
		
		logger.info(LogMessageConstants.gsLogInvokingInit+"/"+"observability.properties");
		// The properties file is looked up at the classpath root through PluginManager's class.
		InputStream stream = PluginManager.class.getResourceAsStream("/observability.properties");
		
		if(stream == null){
			throw new ExceptionInInitializerError(MessageConstants.gsFailedToLoadObservabilityProperties);
		}
		Settings settings = new Settings();
		settings.readFrom(stream);
		String pluginJsonFilePath = settings.getStringProperty("metriclist.json.path");
		if(pluginJsonFilePath == null){
			throw new ExceptionInInitializerError(MessageConstants.gsNoPluginPathProvided);
		}
		logger.debug("path : "+pluginJsonFilePath); 
		loadPluginConfig(pluginJsonFilePath);
	}
	
	/**
	 * Tokens are split on ':' and newline, with runs of delimiters skipped. For example, "rchar:
	 * 100\nwchar: 20\n" yields rchar=100 and wchar=20 after trimming. A null input returns an
	 * empty map before the openFds count is added.
	 */
	HashMap<String,String> populateIO(String data){
		HashMap<String,String> tempMap = new HashMap<>();
		if(data == null){
					return tempMap;
		}
		StringTokenizer multiTokenizer = new StringTokenizer(data, ":\n");
		while (multiTokenizer.hasMoreTokens()) {
			  // Tokens are consumed in name/value pairs; a line with no ':' or a value containing
			  // ':' shifts the pairing, and an odd token count makes the second nextToken throw
			  // into the caller's catch.
			  tempMap.put(multiTokenizer.nextToken().trim(),multiTokenizer.nextToken().trim());
		}
	    // Counts entries in the thread's fd directory, for example three entries give openFds "3";
	    // a null listing records "0".
	    moFileHandle = new File("/proc/"+msCurrentpid+"/task/"+msCurrentThreadid+"/fd/");
		moListOfFiles =  moFileHandle.listFiles();
		if(moListOfFiles!=null) {
			tempMap.put("openFds",Integer.toString(moListOfFiles.length));
		}else{
			tempMap.put("openFds","0");
		}
		return tempMap;
	}
	
	/**
	 * Only a top-level key equal to "disk" ignoring case is used; its "file" becomes the
	 * per-thread path suffix and its "keys" list becomes moMetricList. If several keys match, the
	 * last one iterated wins, and with none, mofilename stays null. The reader is closed even when
	 * parsing fails.
	 */
	private void loadPluginConfig(String filename) throws IOException {
		  JsonReader reader = new JsonReader(new FileReader(filename));
		  JsonObject jsonObj;
		  try {
			  jsonObj = (JsonObject)moJsonParser.parse(reader);
		  } finally {
			  reader.close();
		  }
		  Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();
		  while(jsonIter.hasNext()) {
			  String key = jsonIter.next().getKey();
			  if(key.equalsIgnoreCase("disk")) {
				  JsonObject value = jsonObj.get(key).getAsJsonObject();
				  mofilename = value.get("file").getAsString();
				  JsonElement yourJson = value.get("keys");
				  Type listType = new TypeToken<List<String>>(){}.getType();
				  moMetricList = moGsonobj.fromJson(yourJson, listType);
			  }
		  }
	}

	/**
	 * Per-service working state: thread ids found for the current pid, threads whose file was
	 * absent, and the tid-to-metrics map awaiting publication; all three are cleared in
	 * publishToEventBus.
	 */
	private Set<String> moThreadIdList = new HashSet<String>();
	private Set<String> moFailedThreadIdList =  new HashSet<String>();
	private HashMap<String,HashMap<String,String>> moThreadMetricMap = new HashMap<String,HashMap<String,String>>();
	private String msCurrentpid;
	private String msCurrentThreadid;
	private String msCurrentServiceName;
	private String mofilename;
	/**
	 * The Gson and JsonParser instances are static, so they are shared by every instance of this
	 * plugin.
	 */
	private static final Gson moGsonobj = new Gson();
	private static final JsonParser moJsonParser = new JsonParser();
	private File moFileHandle;
	private File[] moListOfFiles; 
	private List<String> moMetricList;

}
