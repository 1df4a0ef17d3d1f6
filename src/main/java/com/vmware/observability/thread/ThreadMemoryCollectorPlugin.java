/*
 * Collects per-thread memory figures for each service named in a dispatch message and posts them
 * as one JSON message per service with metricType "ram". execute(Message) accepts only
 * MetricCollectionTask messages from MonitorAndPidDispatcherPlugin. getServiceDataFromMessage then
 * takes each pid/serviceName pair, getThreadData lists thread ids under /proc/<pid>/task/, and
 * collectMemoryMetric reads each thread's configured file. covertMemoryMetricToMap names the first
 * seven whitespace-separated numbers through MemoryMetricData, and publishToEventBus posts the
 * result and clears it. The pid, thread id and service name travel between helpers in instance
 * fields, and init, run from onStart, must have set the file suffix from the "ram" config entry.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreadMemoryCollectorPlugin extends Daemon{
	
	public static Log logger = LogFactory.getLog(ThreadMemoryCollectorPlugin.class);
	
	public ThreadMemoryCollectorPlugin (){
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
			Prints.printObjectState(ThreadMemoryCollectorPlugin.class,this,logger);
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

	}
	
	public void execute(Message msg){
		// Topic is matched exactly and producer ignoring case; other messages are ignored
		// silently.
		if(msg.getTopic().equals("MetricCollectionTask") && msg.getProducer().equalsIgnoreCase("MonitorAndPidDispatcherPlugin")){
			getServiceDataFromMessage(msg.getMessage());
		}
	}
	
	//read a file as string
    public String readFileToString(String fileName) throws IOException {
        // Joins the lines with "\n" after each one; the reader is closed in finally whether or not
        // reading succeeds.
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
	 * Each array element must be an object with "pid" and "serviceName". Any exception, including
	 * from the seven-field mapping, aborts the rest of the array in the catch below, while
	 * services already handled stay posted. Iteration over the thread id HashSet has no defined
	 * order.
	 */
	void getServiceDataFromMessage(final String jsonArrayOfObjects){
		try{
				JsonArray jsonArray = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);

				Iterator<JsonElement> jsonIterator = jsonArray.iterator();
				while(jsonIterator.hasNext()){
					JsonElement currentElement = jsonIterator.next();
					JsonObject jsonObject = (JsonObject) moJsonParser.parse(currentElement.getAsJsonObject().toString());
					msCurrentpid =  jsonObject.get("pid").getAsString();
					msCurrentServiceName = jsonObject.get("serviceName").getAsString();

					getThreadData();

					Iterator threadIdIter = moThreadIdList.iterator();
					while (threadIdIter.hasNext())  {
						msCurrentThreadid = (String)threadIdIter.next();
						//Jsonobject key value pairs contain string as key and its value needs to be a map once converted to string, for the plugin requirement all the metric fields need to be grouped at threadid level
						moThreadMetricMap.put(msCurrentThreadid,covertMemoryMetricToMap(collectMemoryMetric()));
					}
					publishToEventBus();
				}
		}catch(Exception e){
				Prints.printObjectState(ThreadMemoryCollectorPlugin.class,this,logger);
				e.printStackTrace();
		}

	}
	
	/**
	 * Produces {"<serviceName>": {"epoch": <ms>, "serviceName": ..., "metricType": "ram",
	 * "threads": {"<tid>": {"size": ..., ...}}}}.
	 */
	void publishToEventBus(){
		//Jsonobject key value pairs contain string as key and its value needs to be a map once converted to string, for the plugin requirement all the metric fields need to be grouped at threadid level
		JsonObject tempJson =new JsonObject();
		tempJson.addProperty("epoch",Instant.now().toEpochMilli());
		tempJson.addProperty("serviceName",msCurrentServiceName);
		tempJson.addProperty("metricType","ram");
		tempJson.add("threads",moGsonobj.toJsonTree(moThreadMetricMap));

		JsonObject finalJson = new JsonObject();
		finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));

		// The JSON was already built as separate trees, so clearing now only resets state for the
		// next service and leaves the posted content intact.
		moThreadMetricMap.clear();
		moFailedThreadIdList.clear();
		moThreadIdList.clear();
		postMessage(new Message() {
            {
                setMessage(finalJson.toString());
                setProducer("ThreadMemoryCollectorPlugin");
                setTopics("collector");
            }
		});
	}
	
	/**
	 * Example path: pid "1234" and thread "1240" give "/proc/1234/task/1240" plus the configured
	 * suffix. An absent file adds the thread to the failed set and returns null; a read error also
	 * yields null, and both become an empty map for that thread.
	 */
	String collectMemoryMetric() {
		String file = String.format("%s%s%s%s%s","/proc/",msCurrentpid,"/task/",msCurrentThreadid,mofilename);
		File path = new File(file);
		if (!path.exists()) {
			moFailedThreadIdList.add(msCurrentThreadid);
			if(logger.isDebugEnabled()) {
				logger.debug("Failed fetch for pid : " + msCurrentpid + " threadID : " + msCurrentThreadid + file);
			}
			return null;
		}
		try {
			return readFileToString(file);
		} catch (Exception e) {
			Prints.printObjectState(ThreadMemoryCollectorPlugin.class,this,logger);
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
		// Loaded from the classpath root through PluginManager's class.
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
	
	//split the statm content into named memory fields
	HashMap<String,String> covertMemoryMetricToMap(String statm){

		// Example: "1000 200 50 10 0 300 0\n" splits into seven tokens, since split drops the
		// trailing empty string, giving size=1000, resident=200, share=50, text=10, lib=0,
		// data=300, dirtypages=0. A null input maps to an empty map.
		if(statm == null){
			return new HashMap<String,String>();
		}
		String [] list = statm.split("\\s+");
		MemoryMetricData metricData =  new MemoryMetricData(Arrays.asList(list));
		return metricData.getMemData();
	}

	void getThreadData(){
		// Cleared first so ids from a previous pid do not leak in. A missing or unreadable task
		// directory makes listFiles return null; the NPE from the length access is logged and the
		// set stays empty.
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
	 * Names positional values; holds only the map built in the constructor.
	 */
	class MemoryMetricData {
		  
	    HashMap<String,String> ramStats = new HashMap<>();

			MemoryMetricData(){

			}

			/**
			 * Needs at least seven entries; fewer makes data.get throw IndexOutOfBoundsException,
			 * which reaches the caller's catch. Entries past the seventh are ignored.
			 */
			public MemoryMetricData(List<String> data) {
			  ramStats.put("size",data.get(0));
		      ramStats.put("resident",data.get(1));
		      ramStats.put("share",data.get(2));
		      ramStats.put("text",data.get(3));
		      ramStats.put("lib",data.get(4));
		      ramStats.put("data",data.get(5));
		      ramStats.put("dirtypages",data.get(6));
	    }
		  
	    /**
	     * Returns the live map, not a copy, so changes by the caller show in this object.
	     */
	    public HashMap<String,String> getMemData() {
		    	return ramStats;
	    }
	}
	
	/**
	 * Looks for a top-level "ram" key ignoring case, taking "file" as the path suffix and "keys"
	 * into moMetricList; the last match wins, and with no match mofilename stays null. The reader
	 * is closed even when parsing throws.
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
			  if(key.equalsIgnoreCase("ram")) {
				  JsonObject value = jsonObj.get(key).getAsJsonObject();
				  mofilename = value.get("file").getAsString();
				  JsonElement yourJson  = value.get("keys");
				  Type listType = new TypeToken<List<String>>(){}.getType();
				  moMetricList = moGsonobj.fromJson(yourJson, listType);
			  }
		  }
	}
	/**
	 * Working state for the service being processed; the id sets and the metric map are emptied in
	 * publishToEventBus after each post.
	 */
	private Set<String> moThreadIdList = new HashSet<String>();
	private Set<String> moFailedThreadIdList =  new HashSet<String>();
	private HashMap<String,HashMap<String,String>> moThreadMetricMap = new HashMap<String,HashMap<String,String>>();
	private String msCurrentpid;
	private String msCurrentThreadid;
	private String msCurrentServiceName;
	private String mofilename;
	private static final Gson moGsonobj = new Gson();
	private static final JsonParser moJsonParser = new JsonParser();
	private File moFileHandle;
	private File[] moListOfFiles; 
	private List<String> moMetricList;


}
