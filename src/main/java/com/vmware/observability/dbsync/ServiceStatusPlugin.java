package com.vmware.observability.dbsync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.Cache;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.observer.ObserverUtils;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Daemon;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.LogFactory;

/**
 * Stellar daemon plugin that tracks the running/stopped state of services.
 * When the received service lists differ from the bootstrap list, the plugin
 * updates the database and pushes a state-change message on the eventBus.
 *
 */
public class ServiceStatusPlugin extends Daemon {

  private static final JsonParser moJsonParser;

  /**
   * moCache is assigned only here, so execute(Message) depends on onStart having run first.
   */
  public boolean onStart() throws Exception {
    moCache = Cache.getInstance();
    return true;
  }

  public void onStop() throws Exception {

  }

  public void execute() throws Exception {

  }

  public void deflate() throws Exception {

  }

  public void register() throws Exception {

  }

  public void unregister() throws Exception {

  }

  public void cleanup() throws Exception {
  }

  /**
   * The static block has already run, so the logger passed up is the one it assigned.
   */
  public ServiceStatusPlugin() {
    super(ObserverUtils.mLogger);
  }

  /**
   * The first message that parses fully becomes the base lists. Every later message is compared
   * against them.
   */
  public void execute(Message msg) {
    if (isBootStrap) {
      populateBaselist(msg.getMessage());
    } else {
      getServiceDataFromMessage(msg.getMessage());
    }
  }

  /**
   * Method to insert the bootstrap list into the hashset
   *
   * @param payload
   *          This parameter will have the service list received from eventbus
   *          we will populate the hashset with currently running and stopped
   *          list
   */

  void populateBaselist(String payload) {

    // Both "stopped" and "running" must hold arrays of strings. A missing key gives null and the
    // exception is logged, leaving bootstrap mode on so the next message is tried as bootstrap
    // again. Names already added and written before a failure stay in the base sets.
    try {
      JsonObject element = (JsonObject) moJsonParser.parse(payload);
      JsonArray stoppedList = element.getAsJsonArray("stopped");
      JsonArray runningList = element.getAsJsonArray("running");
      Iterator<JsonElement> stopIterator = stoppedList.iterator();
      Iterator<JsonElement> runIterator = runningList.iterator();
      while (stopIterator.hasNext()) {
        String name = stopIterator.next().getAsString();
        moBaseStopList.add(name);
        moCache.update(Constants.gsDefaultSqliteDbPath, "services", new String[] { "state" },
                new String[] { "stopped" }, new String[] { "name" }, new String[] { name }, new String[] { "=" });
      }
      while (runIterator.hasNext()) {
        String name = runIterator.next().getAsString();
        moBaseRunningList.add(name);
        moCache.update(Constants.gsDefaultSqliteDbPath, "services", new String[] { "state" },
                new String[] { "running" }, new String[] { "name" }, new String[] { name }, new String[] { "=" });
      }
      // Cleared only after both lists are stored and written.
      isBootStrap = false;

      if (ObserverUtils.mLogger.isDebugEnabled()) {
        ObserverUtils.mLogger.debug(String.format(LogMessageConstants.gsBootstrapUpdateLog, moBaseRunningList.size(),
                moBaseStopList.size()));
      }
    } catch (Exception e) {
      ObserverUtils.mLogger.error(e.getMessage(), e);
      Prints.printObjectState(ServiceStatusPlugin.class, this, ObserverUtils.mLogger);
    }

  }

  /**
   * Method to find the intersection of two sets
   *
   * @param setA
   *          This will be the first set
   * @param setB
   *          This will be the second set. Final set will contain the
   *          elements present in both setA and setB
   */

  public static <T> Set<T> intersection(Set<T> setA, Set<T> setB) {
    // The TreeSet returns names in sorted order, so database updates and messages follow name
    // order. Elements must be Comparable and non-null.
    Set<T> tmp = new TreeSet<T>();
    for (T x : setA)
      if (setB.contains(x))
        tmp.add(x);
    return tmp;
  }

  /**
   * Method to compare the received service lists with the base lists
   *
   * @param payload
   *          This will have the current running and stopped service lists. If
   *          a service changed state, the DB is updated and a message is sent
   *          to eventbus
   */

  void getServiceDataFromMessage(String payload) {
    try {
      // Current lists only hold the services of this message
      moCurrentStopList.clear();
      moCurrentRunningList.clear();

      // The sets drop duplicate names and ignore order, so the equality check below sees only
      // membership changes.
      JsonObject element = (JsonObject) moJsonParser.parse(payload);
      JsonArray stoppedList = element.getAsJsonArray("stopped");
      JsonArray runningList = element.getAsJsonArray("running");
      Iterator<JsonElement> stopIterator = stoppedList.iterator();
      Iterator<JsonElement> runIterator = runningList.iterator();
      while (stopIterator.hasNext()) {
        moCurrentStopList.add(stopIterator.next().getAsString());
      }
      while (runIterator.hasNext()) {
        moCurrentRunningList.add(runIterator.next().getAsString());
      }
      // If bootstrap and current list are same, there is nothing to update
      if ((moBaseRunningList.equals(moCurrentRunningList)) && (moBaseStopList.equals(moCurrentStopList))) {

        if (ObserverUtils.mLogger.isDebugEnabled()) {
          ObserverUtils.mLogger.debug(
                  String.format(LogMessageConstants.gsNoDBUpdateLog, moBaseRunningList.size(), moBaseStopList.size()));
        }
      } else {
        // If any difference
        if (ObserverUtils.mLogger.isDebugEnabled()) {
          ObserverUtils.mLogger.debug(LogMessageConstants.gsDBUpdateLog);
        }
        // If service is running in base list and state is stopped will update
        // the DB
        Set<String> updateStopList = intersection(moBaseRunningList, moCurrentStopList);
        Set<String> updateRunList = intersection(moBaseStopList, moCurrentRunningList);
        updateRunList.iterator();
        // Only moves between the two lists are written and posted. A name that newly appears, or
        // disappears, without having been in the opposite base list gets neither. It still enters
        // or leaves the new base below.
        Iterator<String> updateStopIterator = updateStopList.iterator();
        Iterator<String> updateRunIterator = updateRunList.iterator();
        while (updateStopIterator.hasNext()) {
          String name = updateStopIterator.next();
          moCache.update(Constants.gsDefaultSqliteDbPath, "services", new String[] { "state" },
                  new String[] { "stopped" }, new String[] { "name" }, new String[] { name }, new String[] { "=" });
          final JsonObject finalJson = new JsonObject();
          // statsuMap is reused, with all four keys overwritten each time. toJsonTree copies the
          // values into a new tree, so each message keeps its own. Payload shape:
          // {"svc":{"epoch":"<milliseconds>","serviceName":"svc","oldstate":"running","newstate":"stopped"}}.
          statsuMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
          statsuMap.put("serviceName", name);
          statsuMap.put("oldstate", "running");
          statsuMap.put("newstate", "stopped");
          finalJson.add(name, moGsonobj.toJsonTree(statsuMap));
          postMessage(new Message() {
            {
              setMessage(finalJson.toString());
              setProducer("ServiceStatusPlugin");
              setTopics("ServiceStateChange");
            }
          });

        }
        // If service is stopped in base list and state is running, will update
        // the DB
        while (updateRunIterator.hasNext()) {
          String name = updateRunIterator.next();
          moCache.update(Constants.gsDefaultSqliteDbPath, "services", new String[] { "state" },
                  new String[] { "running" }, new String[] { "name" }, new String[] { name }, new String[] { "=" });
          final JsonObject finalJson = new JsonObject();
          statsuMap.put("epoch", Long.toString(Instant.now().toEpochMilli()));
          statsuMap.put("serviceName", name);
          statsuMap.put("oldstate", "stopped");
          statsuMap.put("newstate", "running");
          finalJson.add(name, moGsonobj.toJsonTree(statsuMap));
          postMessage(new Message() {
            {
              setMessage(finalJson.toString());
              setProducer("ServiceStatusPlugin");
              setTopics("ServiceStateChange");
            }
          });
        }

        // The base is replaced only after every change is handled. If an update or post throws,
        // the old base is kept, and the next message recomputes the differences and may repeat
        // transitions already written or posted.
        moBaseStopList.clear();
        moBaseStopList.addAll(moCurrentStopList);
        moBaseRunningList.clear();
        moBaseRunningList.addAll(moCurrentRunningList);
        moCurrentStopList.clear();
        moCurrentRunningList.clear();

      }
    } catch (Exception e) {
      ObserverUtils.mLogger.error(e.getMessage(), e);
      Prints.printObjectState(ServiceStatusPlugin.class, this, ObserverUtils.mLogger);
    }

  }

  private HashSet<String> moCurrentStopList = new HashSet<String>();
  private HashSet<String> moCurrentRunningList = new HashSet<String>();
  private HashSet<String> moBaseStopList = new HashSet<String>();
  private HashSet<String> moBaseRunningList = new HashSet<String>();
  private Cache moCache;
  private boolean isBootStrap = true;
  private HashMap<String, String> statsuMap = new HashMap<String, String>();
  private final static Gson moGsonobj;

  static {
    // Loading this class replaces the shared ObserverUtils.mLogger with this class's logger for
    // every reader of that field.
    ObserverUtils.mLogger = LogFactory.getLog(ServiceStatusPlugin.class);
    moJsonParser = new JsonParser();
    moGsonobj = new Gson();
  }
}
