/*
 * Samples Linux thread states for services named in incoming messages and publishes per-service
 * summaries. onStart fills the letter-to-code table and reads the sampling interval. execute lets
 * only one message per interval through and hands its JSON array to getServiceDataFromMessage. For
 * each service entry, that method resets the counts, lists thread ids under /proc/<pid>/task via
 * getThreadData, reads each thread's state letter through collectCpuMetric and getThreadState,
 * tallies it, and then publishToEventBus sends two messages. The current pid, thread, service and
 * result array live in instance fields shared across these calls, so each step reads what the
 * previous one set.
 */
package com.vmware.observability.thread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StateCollectorPlugin extends Daemon
{
    private static Log logger = LogFactory.getLog(StateCollectorPlugin.class);

    public StateCollectorPlugin()
    {
        super(logger);
    }

    @Override
    public void register() throws Exception
    {
    }

    @Override
    public void unregister() throws Exception
    {
    }

    @Override
    public void cleanup() throws Exception
    {
    }

    //mapping for thread state codes to Numeric values
    @Override
    public boolean onStart() throws Exception
    {
        // Each letter gets a code from 0 to 10, the same keys initializeMap seeds with zero, so
        // every letter listed here has a counter; a letter not listed maps to null and is left out
        // of the tally.
        moStateAlphaToNumericMap.put("R", 0);
        moStateAlphaToNumericMap.put("S", 1);
        moStateAlphaToNumericMap.put("D", 2);
        moStateAlphaToNumericMap.put("Z", 3);
        moStateAlphaToNumericMap.put("T", 4);
        moStateAlphaToNumericMap.put("t", 5);
        moStateAlphaToNumericMap.put("W", 6);
        moStateAlphaToNumericMap.put("X", 7);
        moStateAlphaToNumericMap.put("x", 8);
        moStateAlphaToNumericMap.put("K", 9);
        moStateAlphaToNumericMap.put("P", 10);

        try
        {
            // execute uses this value as the number of messages between samples; values below 20
            // are raised to 20, and a value that does not parse as a short falls back to 20.
            mshortIntervalTime = Short.parseShort(Cache.getInstance().getObservabilitySetting("THREAD_STATE_INTERVAL_TIME"));
            mshortIntervalTime = mshortIntervalTime < 20 ? 20 : mshortIntervalTime;
        }
        catch (NumberFormatException numberFormatException)
        {
            mshortIntervalTime = 20;
            logger.info(LogMessageConstants.gsStateCollectorIntervalTimeNotPresent);
        }
        catch (Exception e)
        {
            // Any other exception makes start report failure; the letter table is already filled
            // by then.
            return false;
        }
        return true;
    }

    @Override
    public void onStop() throws Exception
    {
    }

    @Override
    public void deflate() throws Exception
    {
    }

    @Override
    protected void execute() throws Exception
    {
    }

    @Override
    public void execute(Message msg)
    {

        // The post-increment compares the old counter: with an interval of 20 the counter runs 1
        // to 19 and returns, then reaches 20, where 20 % 20 is 0, and is reset to 1, so one
        // message in every 20 is processed, starting with the 20th.
        if (mshortTaskCounter++ % mshortIntervalTime != 0)
        {
            return;
        }
        mshortTaskCounter = 1;

        moCurrentJsonArray = new JsonArray();

        getServiceDataFromMessage(msg.getMessage());

    }

    /**
     * Expects a JSON array of objects that each carry pid and serviceName, and publishes once per
     * object. Any exception, such as a non-array payload or a missing field, is logged and
     * abandons the rest of the array; messages already published for earlier entries stay sent.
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
                // Counts are zeroed per entry so each service's summary covers only its own
                // threads.
                initializeMap();

                jsonElement = jsonIterator.next();
                jsonObject = (JsonObject) moJsonParser.parse(jsonElement.getAsJsonObject().toString());

                msCurrentpid = jsonObject.get("pid").getAsString();
                msCurrentServiceName = jsonObject.get("serviceName").getAsString();

                getThreadData();

                // Thread ids come from a HashSet, so the order of the threads array follows
                // hashing, not numeric thread id.
                Iterator threadIdIter = moThreadIdList.iterator();
                moCurrentJsonArray = new JsonArray();


                while (threadIdIter.hasNext())
                {
                    msCurrentThreadId = (String) threadIdIter.next();
                    // A null state (stat file gone or unreadable) is not counted, because both map
                    // lookups yield null, but it is still added below with a null State.
                    msCurrentThreadState = collectCpuMetric();

                    //count value of thread state
                    if (moThreadStateCountMap.get(moStateAlphaToNumericMap.get(msCurrentThreadState)) != null)
                        moThreadStateCountMap.put(moStateAlphaToNumericMap.get(msCurrentThreadState), new AtomicInteger(moThreadStateCountMap.get(moStateAlphaToNumericMap.get(msCurrentThreadState)).incrementAndGet()));

                    //store single thread data in array
                    JsonObject jo = new JsonObject();
                    jo.addProperty("threadId", msCurrentThreadId);

                    jo.addProperty("State", msCurrentThreadState);
                    moCurrentJsonArray.add(jo);

                }
                // Publishing also clears the id sets and nulls the array, so the next entry starts
                // from empty lists.
                publishToEventBus();
            }

        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
            Prints.printObjectState(ThreadCpuCollectorPlugin.class, this, logger);
        }
    }

    //collects the thread ids of the current pid
    void getThreadData()
    {
        // File.listFiles returns null when the directory is absent, for example once the process
        // has exited; the NullPointerException on length is caught and logged, leaving the set
        // empty, so the service is still published with no threads.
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
        }


    }

    //pushes thread state metrics to the message bus
    void publishToEventBus()
    {
        try
        {
            // Builds one object keyed by service name, e.g.
            // {"svc":{"epoch":...,"metricType":"threads","serviceName":"svc","threads":[{"threadId":"1234","State":"S"}],"ThreadState":{"0":0,"1":1,...}}},
            // where the ThreadState keys are the numeric codes from onStart.
            JsonObject tempJson = new JsonObject();
            tempJson.addProperty("epoch", Instant.now().toEpochMilli());
            tempJson.addProperty("metricType", "threads");
            tempJson.addProperty("serviceName", msCurrentServiceName);
            tempJson.add("threads", moCurrentJsonArray);
            tempJson.add("ThreadState", moGsonobj.toJsonTree(moThreadStateCountMap));
            JsonObject finalJson = new JsonObject();
            finalJson.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));

            //clear old data
            moThreadMetricMap.clear();
            moFailedThreadIdList.clear();
            moThreadIdList.clear();
            moCurrentJsonArray = null;

            // The message text is taken from finalJson when the Message is constructed, so the
            // later edits to tempJson do not change this first payload.
            postMessage(new Message()
            {
                {
                    setMessage(finalJson.toString());
                    setProducer("ThreadCpuCollectorPlugin");
                    setTopics("collector");
                }
            });


            // The second payload reuses the header and counts under metricType ThreadState,
            // without the per-thread list, for the ThreadStateTopic topic.
            tempJson.remove("threads");
            tempJson.remove("metricType");
            tempJson.addProperty("metricType", "ThreadState");

            JsonObject threadSummaryPayload = new JsonObject();
            threadSummaryPayload.add(msCurrentServiceName, moGsonobj.toJsonTree(tempJson));



            postMessage(new Message()
            {
                {
                    setMessage(threadSummaryPayload.toString());
                    setProducer("ThreadCpuCollectorPlugin");
                    setTopics("ThreadStateTopic");
                }
            });

        }
        catch ( NullPointerException exception)
        {
            Prints.printObjectState(StateCollectorPlugin.class, this, logger);
        }
    }

    /**
     * Returns the thread's state letter from its stat file, the token after the parenthesised name.
     * Returns null if the file is missing or cannot be read.
     */
    String collectCpuMetric()
    {

        // The path is /proc/<pid>/task/<tid>/stat, built from fields the caller sets, so
        // msCurrentpid and msCurrentThreadId must be current before the call.
        String file = String.format("%s%s%s%s%s", "/proc/", msCurrentpid, "/task/", msCurrentThreadId, "/stat");

        //check if file exists
        File path = new File(file);
        if (!path.exists())
        {
            // Missing files put the thread id in moFailedThreadIdList, which publishToEventBus
            // clears for each service.
            moFailedThreadIdList.add(msCurrentThreadId);
            if (logger.isDebugEnabled())
            {
                logger.debug(String.format(LogMessageConstants.gsFailedFetchPid, msCurrentpid, msCurrentThreadId, file));
            }
            return null;
        }

        try
        {

            // A thread can exit between the exists check and the read; the exception is caught
            // below and also yields null.
            return getThreadState(file);
        }
        catch (Exception e)
        {
            Prints.printObjectState(ThreadCpuCollectorPlugin.class, this, logger);
            return null;

        }

    }

    /**
     * The reader is closed either way.
     */
    public String getThreadState(String fileName) throws IOException
    {

        BufferedReader br = new BufferedReader(new FileReader(fileName));

        try
        {
            // Reads the whole file, joining lines with newlines; e.g. "1234 (my worker) S 1 ..."
            // leaves " S 1 ..." after the last ")", which trims and splits to "S".
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null)
            {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            // The name in parentheses may hold spaces, so the state is the first token after its ")".
            return sb.substring(sb.lastIndexOf(")") + 1).trim().split("\\s+")[0];
        }

        finally
        {
            br.close();
        }
    }

    //method to initialize HashMap
    void initializeMap()
    {
        // Seeds keys 0 to 10 with zero, one per code assigned in onStart; since it runs for every
        // entry, it discards the previous service's counts.
        for (int key = 0; key < 11; key++)
        {
            moThreadStateCountMap.put(key, new AtomicInteger(0));
        }
    }


    /**
     * Thread ids of the current pid, refilled by getThreadData and cleared after each publish.
     */
    private Set<String> moThreadIdList = new HashSet<>();
    private Set<String> moFailedThreadIdList = new HashSet<>();

    private HashMap<String, String> moThreadMetricMap = new HashMap<>();

    private static final Gson moGsonobj = new Gson();

    private static final JsonParser moJsonParser = new JsonParser();

    private File moFileHandle;
    private File[] moListOfFiles;
    private String msCurrentpid;
    private String msCurrentThreadId;
    private String msCurrentServiceName;
    /**
     * Starts at 1 so that the first accepted message is the interval-th one; the reset in execute
     * keeps it small.
     */
    private short mshortTaskCounter = 1;
    private short mshortIntervalTime;


    /**
     * Per-service tally keyed by numeric state code; each count is replaced by a new AtomicInteger
     * holding the incremented value.
     */
    private HashMap<Integer, AtomicInteger> moThreadStateCountMap = new HashMap<Integer, AtomicInteger>();
    /**
     * Filled only in onStart, so execute relies on onStart having run; with an empty table nothing
     * is counted.
     */
    private HashMap<String, Integer> moStateAlphaToNumericMap = new HashMap<String, Integer>();
    private String msCurrentThreadState;
    /**
     * Per-thread results for the current service, rebuilt per entry and nulled after publishing.
     */
    private JsonArray moCurrentJsonArray;
}
