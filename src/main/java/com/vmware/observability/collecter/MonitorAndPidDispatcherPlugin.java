/*
 * Tracks the enabled services listed by Cache, finds their process ids with pgrep, and on each
 * execute posts the live pid and service pairs on the MetricCollectionTask topic. init loads the
 * services and then resolves their pids. checkAndUpdateProcessState tests /proc/<pid> for each
 * service and puts any that are gone into the stopped set. Every interval-th call,
 * publishServiceStatus first re-probes the stopped services with pgrep, then posts the total,
 * running, stopped and unmonitored names on the ServiceStatus topic. All these methods share the
 * data map, the status sets and the pid map, and a change in the enabled service count clears them
 * and runs init again.
 */
package com.vmware.observability.collecter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.common.MessageConstants;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MonitorAndPidDispatcherPlugin extends Periodic{


    /**
     * Keyed by service friendly name (the Cache key). Each ProcessStruct holds the command path
     * used as the pgrep pattern and the last pid found.
     */
    private ConcurrentHashMap<String, ProcessStruct> moProcessDataMap = new ConcurrentHashMap<>();
    /**
     * Maps each pid string found by pgrep to its service's friendly name. Its size is logged on
     * each execute.
     */
    private HashMap<String,String> moProcessTOPidMap = new HashMap<>();
    /**
     * Names whose process was not found or whose /proc entry disappeared.
     */
    private Set<String> moProcessStoppedSet = new HashSet<String>();
    private Set<String> moProcessRunningSet = new HashSet<String>();
    /**
     * Names of the services Cache lists as disabled; they are reported but never probed.
     */
    private Set<String> moProcessUnMonitoredSet = new HashSet<String>();
    /**
     * Scratch lists for validateStoppedServicesAndupdateProcessMap, cleared at its start.
     */
    private List<String> moTempRunList = new ArrayList<>();
    private List<String> moTempStopList = new ArrayList<>();
    /**
     * Counts execute calls between status reports. mshortIntervalTime is at least 5 once init has
     * run.
     */
    private short mshortTaskCounter = 0;
    private short mshortIntervalTime = 0;
    /**
     * Number of enabled services loaded by loadServiceDetailsFromDB. execute compares it with the
     * Cache count to detect a configuration change.
     */
    private short mshortTotalServices = 0;
    private static final Gson moGsonobj = new Gson();
    private final static SubProcess moSubProcess;
    private static Log mLogger = LogFactory.getLog(MonitorAndPidDispatcherPlugin.class);
    private Cache moCache;
    static {
        // One SubProcess is shared by every instance for all pgrep calls.
        moSubProcess= new SubProcess();


    }
    /**
     * Flag values passed to Cache to select enabled or disabled services.
     */
    public static final String ENABLED = "1";
    public static final String DISABLED = "0";

    @Override
    public boolean onStart() throws Exception {

        // Any exception from init, such as a non-numeric interval setting, propagates out of
        // onStart.
        init();
        return true;
    }

    @Override
    public void onStop() throws Exception {
        mLogger.info(LogMessageConstants.gsLogInvokingStop);
    }

    @Override
    public void execute() throws Exception{

        if(mLogger.isDebugEnabled()) {
            mLogger.debug(LogMessageConstants.gsLogInvokingExecute +moProcessTOPidMap.size());
        }
        // Resets all state when the enabled count differs, e.g. 4 loaded but 5 now enabled.
        // mshortTotalServices goes to 0 because loadServiceDetailsFromDB rebuilds it by
        // incrementing. The task counter is not reset.
        if(Cache.getInstance().getServicesCount(MonitorAndPidDispatcherPlugin.ENABLED)!= mshortTotalServices)
        {
            mshortTotalServices=0;
            moProcessDataMap.clear();
            moProcessUnMonitoredSet.clear();
            moProcessTOPidMap.clear();
            moProcessRunningSet.clear();
            moProcessStoppedSet.clear();
            init();
        }
        // Status is published before the process check, so services found stopped in this call
        // appear in ServiceStatus only at the next interval. Exceptions are logged here rather
        // than thrown to the caller.
        try {
            publishServiceStatus();
            publishToEventBus(checkAndUpdateProcessState());
        } catch(Exception e) {
            Prints.printObjectState(MonitorAndPidDispatcherPlugin.class, this, mLogger);
            mLogger.error(e.getMessage(), e);
        }

    }

    private void publishServiceStatus(){

        // Pre-increment with an interval of 5 gives the counter values 1 to 5. At 5 it reports and
        // resets to 0, so a report is sent on every fifth call.
        if(++mshortTaskCounter % mshortIntervalTime == 0){
            mshortTaskCounter = 0;
            // Re-probes stopped services so the report reflects restarts.
            validateStoppedServicesAndupdateProcessMap();

            // Gson turns the sets into arrays, e.g.
            // {"totalService":3,"stopped":["a"],"running":["b","c"],"unmonitored":[]}.
            final JsonObject finalJson = new JsonObject();
            finalJson.add("totalService", moGsonobj.toJsonTree(mshortTotalServices));
            finalJson.add("stopped", moGsonobj.toJsonTree(moProcessStoppedSet));
            finalJson.add("running", moGsonobj.toJsonTree(moProcessRunningSet));
            finalJson.add("unmonitored", moGsonobj.toJsonTree(moProcessUnMonitoredSet));

            if(mLogger.isDebugEnabled()) {
                mLogger.debug("ServiceStatus : "+finalJson.toString());
            }

            // The anonymous subclass sets its fields in an instance initializer, so the JSON
            // string is fixed when the message is built.
            Message msg = new Message() {{
                setMessage(finalJson.toString());
                setProducer("MonitorAndPidDispatcherPlugin");
                setTopics("ServiceStatus");
            }};

            postMessage(msg);
        }
    }

    /**
     * Returns a JSON array of {"pid","serviceName"} objects for services whose pid still has a
     * /proc directory. A service whose pid was never found has msPid null, so it tests
     * "/proc/null" and is marked stopped each time.
     */
    private String checkAndUpdateProcessState() {
        JsonArray valueArray = new JsonArray();

        //check for process state, collecting running processes and marking the rest stopped
         for (java.util.Map.Entry<String, ProcessStruct> pair : moProcessDataMap
                    .entrySet()) {

                ProcessStruct  Value= pair.getValue();
                // On Linux /proc/<pid> exists only while that process lives, e.g. "/proc/1234".
                File path = new File("/proc/" + Value.msPid);
                JsonObject data = new JsonObject();

                if (path.exists()) {
                    data.addProperty("pid",Value.msPid);
                    data.addProperty("serviceName",Value.msServiceName);
                    valueArray.add(data);

                } else {
                   // Only the stopped set changes here. The name leaves the running set at the
                   // next interval's validation.
                   moProcessStoppedSet.add(Value.msServiceFriendlyName);
                }
            }
        return valueArray.toString();
    }

    /**
     * Posted on every execute, even when the payload is "[]".
     */
    private void publishToEventBus(final String payload){

       final Message m = new Message() {{
            setMessage(payload);
            setProducer("MonitorAndPidDispatcherPlugin");
            setTopics("MetricCollectionTask");
        }};

        postMessage(m);

    }

    @Override
    public void deflate() throws Exception{

    }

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

    private void init() throws Exception {
        mLogger.info(LogMessageConstants.gsLogInvokingInit);
        moCache = Cache.getInstance();
        // Short.parseShort throws on a non-numeric value or one above 32767, which aborts init. A
        // value of 3 is raised to 5 by the clamp below.
        mshortIntervalTime = Short.parseShort(moCache.getObservabilitySetting("SERVICE_STATUS_INTERVAL_TIME"));
        mshortIntervalTime = (mshortIntervalTime <5 ?5 :mshortIntervalTime);
        //loading processdata map from db
        loadServiceDetailsFromDB();
        //Building pidmap
        pidMapBuilder();
    }

    /**
     * Each enabled entry maps friendly name to path, and the name also becomes msServiceName.
     * Hashtable keys are unique, so each service is counted once.
     */
    private void loadServiceDetailsFromDB() throws SQLException {
        Hashtable<String, String> serviceDataFromDB = moCache.getServicesPathMap(MonitorAndPidDispatcherPlugin.ENABLED);
        for(Map.Entry<String, String> jsonIter : serviceDataFromDB.entrySet()) {
            mshortTotalServices++;
            ProcessStruct ps=new ProcessStruct();
            ps.msPath=jsonIter.getValue();
            ps.msServiceFriendlyName=jsonIter.getKey();
            ps.msServiceName= ps.msServiceFriendlyName;

            moProcessDataMap.put((ps.msServiceFriendlyName),ps);

        }

        Hashtable<String, String> disableService = moCache.getServicesPathMap(MonitorAndPidDispatcherPlugin.DISABLED);
        Enumeration<String> service = disableService.keys();
        while(service.hasMoreElements())
        {
            moProcessUnMonitoredSet.add(service.nextElement());
        }

    }

    /**
     * Runs pgrep again for each stopped name. Results go into the temporary lists and are applied
     * after the loop, because changing moProcessStoppedSet while iterating it would throw
     * ConcurrentModificationException.
     */
    private void validateStoppedServicesAndupdateProcessMap() {
        moTempRunList.clear();
        moTempStopList.clear();
        for (String name : moProcessStoppedSet) {
            String pid = null;
            //skip services missing from the process data map
            if (!moProcessDataMap.containsKey(name)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format(MessageConstants.gsIsNull, name));
                }
                continue;
            }

           // pgrep -f matches the path against full command lines and prints one pid per line, so
           // several pids may come back.
           pid=execCommand("pgrep -f "+moProcessDataMap.get(name).msPath);


            if(pid==null || pid.isEmpty() )
            {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format(MessageConstants.gsPathNotFound, moProcessDataMap.get(name).msPath));
                }

                moTempRunList.remove(moProcessDataMap.get(name).msServiceFriendlyName);
                moTempStopList.add(moProcessDataMap.get(name).msServiceFriendlyName);
            }
            else
            {
                String pidX;
                // Newlines become spaces before splitting, e.g. "101\n102\n" gives ["101","102"].
                pid = pid.replace("\n", " ");
                String pidArray[]=pid.split("\\s+");
                for(int index=0;index<pidArray.length;index++)
                {
                    pidX= pidArray[index];
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("ServiceName : " + moProcessDataMap.get(name).msServiceFriendlyName + ":" + pidX);
                    }
                    // Every pid is mapped to the name, but msPid is overwritten each pass, so the
                    // last listed pid ("102" in the example) is the one checked in /proc.
                    moProcessTOPidMap.put(pidX, moProcessDataMap.get(name).msServiceFriendlyName);
                    (moProcessDataMap.get(name)).msPid = pidX;
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("PIDX: " + (moProcessDataMap.get(name)).msPid);
                    }
                    // The name is added once per pid. The duplicates collapse when they are added
                    // to the set.
                    moTempRunList.add(moProcessDataMap.get(name).msServiceFriendlyName);
                    moTempStopList.remove(moProcessDataMap.get(name).msServiceFriendlyName);
                }

            }
        }
        // Found names move from stopped to running and names still missing move the other way. A
        // name lands in only one list, so the order of these four calls does not matter.
        moProcessRunningSet.addAll(moTempRunList);
        moProcessRunningSet.removeAll(moTempStopList);
        moProcessStoppedSet.addAll(moTempStopList);
        moProcessStoppedSet.removeAll(moTempRunList);

    }
    /**
     * Same pgrep logic as validateStoppedServicesAndupdateProcessMap, applied to every service and
     * updating the sets directly. init calls it after loading the data map.
     */
    private void pidMapBuilder() {
        java.util.Iterator it = moProcessDataMap.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry pair = (java.util.Map.Entry) it.next();
            final ProcessStruct processStruct=(ProcessStruct) pair.getValue();
            String pid=execCommand("pgrep -f "+processStruct.msPath);


            if(pid==null || pid.isEmpty() )
            {
                // msPid stays null, so the /proc check keeps reporting this service as stopped
                // until a later validation finds it.
                moProcessRunningSet.remove(processStruct.msServiceFriendlyName);
                moProcessStoppedSet.add(processStruct.msServiceFriendlyName);
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format(MessageConstants.gsPathNotFound, processStruct.msPath));
                }
            }
            else
            {
                String pidX;
                pid = pid.replace("\n", " ");
                String pidArray[]=pid.split("\\s+");
                for(int index=0;index<pidArray.length;index++)
                {
                    pidX= pidArray[index];
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("ServiceName : " + processStruct.msServiceFriendlyName + ":" + pidX);
                    }
                    moProcessTOPidMap.put( pidX,processStruct.msServiceFriendlyName);
                    (moProcessDataMap.get(pair.getKey())).msPid = pidX;
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("PID: " + (moProcessDataMap.get(pair.getKey())).msPid);
                    }
                    moProcessRunningSet.add(processStruct.msServiceFriendlyName);
                    moProcessStoppedSet.remove(processStruct.msServiceFriendlyName);
                }

            }
        }

    }

    /**
     * Copies the template so that formatting element 2, which serves as the format pattern for the
     * command, leaves the shared constant unchanged. Returns the command output, or null after any
     * caught failure.
     */
    private String execCommand(final String command) {
        String[] cmd = Arrays.copyOf(Constants.gsCommandTemplate, Constants.gsCommandTemplate.length);
        cmd[2] = String.format(cmd[2], command);
        try {
            return moSubProcess.execute(cmd);
        } catch (SubProcessException se) {
            mLogger.debug(String.format(MessageConstants.gsPidNotExist, cmd[2]), se);
        } catch (IOException ie) {

            mLogger.error(String.format(MessageConstants.gsPathNotFound, cmd[2]), ie);
        } catch (InterruptedException ine) {
            // Restores the interrupt flag before returning null.
            Thread.currentThread().interrupt();
            mLogger.error(ine.getLocalizedMessage(), ine);
        }
        return null;
    }

    /**
     * msPid is null until pgrep first finds the process.
     */
    private class ProcessStruct {
        String msServiceName;
        String msServiceFriendlyName;
        String msPath;
        String msPid;
    }

}
