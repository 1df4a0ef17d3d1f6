/*
 * Collects per-thread CPU statistics for services named in dispatcher messages and publishes one
 * message per service. onStart loads a JSON metric list whose cpu entry names the per-thread file
 * to read and its ordered field names, then initialises the helper. execute passes on only
 * MetricCollectionTask messages from MonitorAndPidDispatcherPlugin. For each service entry,
 * getServiceDataFromMessage lists thread ids under /proc/<pid>/task, reads each thread's file and
 * pairs its whitespace-separated tokens with the configured names, and publishToEventBus sends the
 * result to the collector topic. The current pid, thread and service, and the result maps, are
 * instance fields shared between these steps.
 */
package com.vmware.observability.thread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.vmware.observability.common.CollectorHelper;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.common.Settings;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginManager;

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
    Collects Thread Metrics
 */
public class ThreadCpuCollectorPlugin extends Daemon
{
    public static Log logger = LogFactory.getLog(ThreadCpuCollectorPlugin.class);

    public ThreadCpuCollectorPlugin()
    {
        super(logger);
    }

    @Override
    public void register()
    {
        logger.info(LogMessageConstants.gsLogInvokingRegister);
    }

    @Override
    public void unregister()
    {
        logger.info(LogMessageConstants.gsLogInvokingUnRegister);
    }

    @Override
    public void cleanup()
    {
        logger.info(LogMessageConstants.gsLogInvokingCleanup);
    }

    @Override
    public boolean onStart()
    {
        logger.info(LogMessageConstants.gsLogInvokingStart);

        try
        {
            // A failed helper init is logged, and start reports failure.
            init();
            // init runs first because it sets mofilename and moMetricList, which collectCpuMetric
            // and convertCpuMetricToMap read on every message.
            moCollectorHelper.init("cpu");
        }
        catch (Exception e)
        {
            Prints.printObjectState(ThreadCpuCollectorPlugin.class, this, logger);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onStop()
    {
        logger.info(LogMessageConstants.gsLogInvokingStop);
    }

    @Override
    public void execute()
    {
        logger.info("LISTEN MESSAGE execute");
    }

    @Override
    public void execute(Message msg)
    {

        // The topic must match exactly, while the producer is compared ignoring case; all other
        // messages are ignored.
        if (msg.getTopic().equals("MetricCollectionTask")
                && msg.getProducer().equalsIgnoreCase("MonitorAndPidDispatcherPlugin"))
        {
            getServiceDataFromMessage(msg.getMessage());
        }

    }

    /**
     * Takes a JSON array of objects with pid and serviceName and publishes once per object. Any
     * exception, such as a missing field or a parse failure, clears the partial metric and
     * failed-id state and abandons the rest of the array; services already published stay sent.
     */
    void getServiceDataFromMessage(final String jsonArrayOfObjects)
    {
        try
        {
            JsonArray jsonArray = (JsonArray) moJsonParser.parse(jsonArrayOfObjects);
            JsonElement jsonElement;
            JsonObject jsonObject;

            Iterator<JsonElement> jsonIterator = jsonArray.iterator();

            while (jsonIterator.hasNext())
            {
                jsonElement = jsonIterator.next();
                jsonObject = (JsonObject) moJsonParser.parse(jsonElement.getAsJsonObject().toString());

                msCurrentpid = jsonObject.get("pid").getAsString();
                msCurrentServiceName = jsonObject.get("serviceName").getAsString();

                getThreadData();

                Iterator threadIdIter = moThreadIdList.iterator();

                while (threadIdIter.hasNext())
                {
                    msCurrentThreadId = (String) threadIdIter.next();
                    // A thread whose file is missing or unreadable gets null from collectCpuMetric
                    // and therefore an empty map, so it still appears in the output with no
                    // fields.
                    moThreadMetricMap.put(msCurrentThreadId, convertCpuMetricToMap(collectCpuMetric()));
                }

                publishToEventBus();
            }
        }
        catch (Exception e)
        {
            moThreadMetricMap.clear();
            moFailedThreadIdList.clear();
            Prints.printObjectState(ThreadCpuCollectorPlugin.class, this, logger);
            e.printStackTrace();
        }


    }

    void publishToEventBus()
    {
        try
        {
            // Payload shape:
            // {"svc":{"epoch":...,"serviceName":"svc","metricType":"cpu","threads":{"1234":{"<key>":"<token>",...}}}},
            // keyed by the service name.
            JsonObject tempJson = new JsonObject();
            tempJson.addProperty("epoch", Instant.now().toEpochMilli());
            tempJson.addProperty("serviceName", msCurrentServiceName);
            tempJson.addProperty("metricType", "cpu");
            tempJson.add("threads", moGsonobj.toJsonTree(moThreadMetricMap));
            JsonObject finalJson = new JsonObject();
            finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));

            //clear old data
            moThreadMetricMap.clear();
            // The tree above is already built from the maps, so clearing them leaves the payload
            // intact and gives the next service empty maps.
            moFailedThreadIdList.clear();
            moThreadIdList.clear();

            postMessage(new Message()
            {
                {
                    setMessage(finalJson.toString());
                    setProducer("ThreadCpuCollectorPlugin");
                    setTopics("collector");
                }
            });
        }
        catch ( NullPointerException exception)
        {
            Prints.printObjectState(ThreadCpuCollectorPlugin.class, this, logger);
        }
    }

    String collectCpuMetric()
    {

        // mofilename from the cpu config entry is appended directly after the thread id, so it has
        // to carry its own leading separator.
        String file = String.format("%s%s%s%s%s", "/proc/", msCurrentpid, "/task/", msCurrentThreadId, mofilename);

        //check if file exists
        File path = new File(file);
        if (!path.exists())
        {
            moFailedThreadIdList.add(msCurrentThreadId);
            if (logger.isDebugEnabled())
            {
                logger.debug("Failed fetch for pid : " + msCurrentpid + " threadID : " + msCurrentThreadId + file);
            }
            return null;
        }
        try
        {
            return moCollectorHelper.readFileToString(file);
        }
        catch (IOException e)
        {
            Prints.printObjectState(ThreadCpuCollectorPlugin.class, this, logger);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deflate()
    {
        logger.info(LogMessageConstants.gsLogInvokingDeflate);
    }

    /**
     * Reads /observability.properties from the classpath through PluginManager's class and takes
     * metriclist.json.path from it; a missing resource or property throws
     * ExceptionInInitializerError before any config is loaded.
     */
    void init() throws Exception
    {
        logger.info(LogMessageConstants.gsLogInvokingInit + "/observability.properties");

        InputStream stream = PluginManager.class.getResourceAsStream("/observability.properties");
        if (stream == null)
        {
            throw new ExceptionInInitializerError(MessageConstants.gsFailedToLoadObservabilityProperties);
        }

        Settings settings = new Settings();
        settings.readFrom(stream);

        String pluginJsonFilePath = settings.getStringProperty("metriclist.json.path");
        if (pluginJsonFilePath == null)
        {
            throw new ExceptionInInitializerError(MessageConstants.gsNoPluginPathProvided);
        }
        logger.debug("path : "+ pluginJsonFilePath);
        loadPluginConfig(pluginJsonFilePath);
    }

    /**
     * Pairs the i-th configured key with the i-th whitespace token: keys [pid, comm, state] and
     * data "42 (java) S 1" give {pid=42, comm=(java), state=S}. Extra tokens are dropped, and
     * fewer tokens than keys throw ArrayIndexOutOfBoundsException, which the caller's catch
     * handles.
     */
    private HashMap<String, String> convertCpuMetricToMap(String data)
    {
        HashMap<String, String> tempMap = new HashMap<String, String>();
        if (data == null)
        {
            return tempMap;
        }
        String[] list = data.split("\\s+");
        int index=0;
        for (String key : moMetricList)
        {
            tempMap.put(key, list[index]);
            index++;
        }

        return tempMap;
    }

    /**
     * listFiles returns null for a missing task directory; the NullPointerException on length is
     * caught, leaving the id set empty so the service publishes no threads.
     */
    void getThreadData()
    {
        moThreadIdList.clear();
        moFileHandle = new File(String.format("%s%s%s", "/proc/", msCurrentpid, "/task/"));

        try
        {
            moListOfFiles = moFileHandle.listFiles();

            for (int fileindex = 0; fileindex < moListOfFiles.length; fileindex++)
            {
                moThreadIdList.add(moListOfFiles[fileindex].getName());
            }
        }
        catch (NullPointerException npe)
        {
            logger.error(npe.getMessage());
            npe.printStackTrace();
        }
    }

    /**
     * Expects a top-level object such as {"cpu":{"file":"...","keys":[...]}}, and the reader is
     * closed even if parsing fails. Only a key equal to cpu, ignoring case, is used: if several
     * match, the last one iterated wins, and if none match, mofilename and moMetricList stay null.
     */
    @SuppressWarnings("Duplicates")
    private void loadPluginConfig(String filename) throws IOException
    {
        JsonReader reader = new JsonReader(new FileReader(filename));
        JsonObject jsonObj;
        try
        {
            jsonObj = (JsonObject) moJsonParser.parse(reader);
        }
        finally
        {
            reader.close();
        }

        Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();
        JsonObject value;
        while (jsonIter.hasNext())
        {
            String key = jsonIter.next().getKey();
            if (key.equalsIgnoreCase("cpu"))
            {
                value = (JsonObject) jsonObj.get(key).getAsJsonObject();
                mofilename = value.get("file").getAsString();
                JsonElement yourJson = value.get("keys");
                Type listType = new TypeToken<List<String>>(){}.getType();
                // The keys array becomes an ordered List<String> through a TypeToken, and that
                // order decides which token each name receives in convertCpuMetricToMap.
                moMetricList = moGsonobj.fromJson(yourJson, listType);
            }
        }

    }

    /**
     * Thread ids for the current pid, cleared at the start of getThreadData and after each
     * publish.
     */
    private Set<String> moThreadIdList = new HashSet<>();
    private Set<String> moFailedThreadIdList = new HashSet<>();
    /**
     * Field maps per thread, keyed by thread id, for the current service only.
     */
    private HashMap<String, HashMap<String, String>> moThreadMetricMap = new HashMap<>();
    private static final Gson moGsonobj = new Gson();
    private static final JsonParser moJsonParser = new JsonParser();
    private CollectorHelper moCollectorHelper = new CollectorHelper();
    private File moFileHandle;
    private File[] moListOfFiles;
    private String msCurrentpid;
    private String msCurrentThreadId;
    private String msCurrentServiceName;

    /**
     * Suffix appended to /proc/<pid>/task/<tid>, and the ordered field names; loadPluginConfig is
     * the only method that sets either.
     */
    private String mofilename;
    private List<String> moMetricList;
}
