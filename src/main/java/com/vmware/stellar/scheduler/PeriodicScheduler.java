/*
 * Runs periodic plugins on a cached thread pool, grouped by their interval in seconds. The
 * constructor groups the given instances into PeriodicExecutor lists keyed by interval
 * (populateTaskMap), then builds one timing entry per interval that is due at once
 * (populateTaskList), so these must run in that order. run() wakes every 500 ms, submits each task
 * of a due interval that is not already running, and sets the next due time. A task whose
 * projected interval differs from its group's is taken out and queued, then moved into the
 * matching group after the scan. A task eligible for offload is stopped, removed from the plugin
 * manager and announced. The map and the timing entries hold the same list objects, so changing
 * one changes the other.
 */
package com.vmware.stellar.scheduler;

import com.vmware.stellar.common.Enums;
import com.vmware.stellar.executor.PeriodicExecutor;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeriodicScheduler implements Runnable {
    private List<PluginInstance> mLstPeriodicExecutors;
    /**
     * Creates threads as needed and reuses idle ones, kept alive for the time set in the
     * constructor.
     */
    private ThreadPoolExecutor moPeriodicThreadPool;
    /**
     * One entry per distinct interval; scanned on each pass of run.
     */
    private LinkedList<PeriodicPluginDetails> mPeriodicPluginsList = null;
    /**
     * Tasks waiting to change interval, filled during a scan and drained right after it.
     */
    private LinkedList<PeriodicExecutor> mllPluginMoveList;
    /**
     * Interval in seconds mapped to the same task lists held by the entries of
     * mPeriodicPluginsList.
     */
    private HashMap<Integer, List<PeriodicExecutor>> mmapPeriodToPluginInfo = null;
    private PluginManager moPluginMgr;

    private static Log mLogger = LogFactory.getLog(PeriodicScheduler.class);

    public PeriodicScheduler(
            List<PluginInstance> lstPeriodicExecutors, PluginManager pluginMgr
    ) {

        mLstPeriodicExecutors = lstPeriodicExecutors;
        moPluginMgr = pluginMgr;
        moPeriodicThreadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        // Idle threads stay 300 s instead of the 60 s default of a cached pool.
        moPeriodicThreadPool.setKeepAliveTime(300, TimeUnit.SECONDS);
        mllPluginMoveList = new LinkedList<>();

        // populateTaskList reads the map built here, so the order matters.
        populateTaskMap();
        populateTaskList();
    }

    /**
     * Interval in seconds, next due time in epoch milliseconds, and the task list shared with the
     * map.
     */
    private class PeriodicPluginDetails {
        private int miPeriodValue;
        private long mlNextExecEpochInMillis;
        private List<PeriodicExecutor> mPluginsTaskList;
    }

    public void run() {
        PeriodicPluginDetails plugins;
        Iterator<PeriodicPluginDetails> periodicPlgLstIter;
        Iterator<PeriodicExecutor> taskIterator = null;
        try {
            while (true) {
                // One clock reading per pass is used for every interval.
                long currentTimeInMillis = System.currentTimeMillis();
                periodicPlgLstIter = mPeriodicPluginsList.iterator();
                plugins = null;

                while (periodicPlgLstIter.hasNext()) {
                    plugins = periodicPlgLstIter.next();

                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("currentTime: " + currentTimeInMillis + " plugin epoch: " +
                                plugins.mlNextExecEpochInMillis);
                    }

                    if (currentTimeInMillis >= plugins.mlNextExecEpochInMillis) {
                        taskIterator = plugins.mPluginsTaskList.iterator();
                        while (taskIterator.hasNext()) {
                            PeriodicExecutor pluginTask = taskIterator.next();

                            if(mLogger.isDebugEnabled()) {
                                mLogger.debug("Executor is in progress: " + pluginTask.isTaskInProgress() + " Eligible for offload: " + pluginTask.isEligibleForOffload());
                            }

                            // A task still running from an earlier period is skipped rather than
                            // submitted again.
                            if(!pluginTask.isTaskInProgress()) {
                                if(!schedulePlugin(pluginTask, plugins.miPeriodValue)) {
                                    // False means the task was queued to move or was offloaded;
                                    // removing it here also removes it from the map, which holds
                                    // the same list.
                                    taskIterator.remove();
                                }
                            }
                        }

                        // Counted from this pass, not from the previous due time, for example
                        // period 60 gives now + 60000 ms.
                        plugins.mlNextExecEpochInMillis = currentTimeInMillis + (plugins.miPeriodValue * 1000);
                    }
                }

                // Moves happen after the scan because adding a new interval entry to
                // mPeriodicPluginsList during its iteration would break the open iterator.
                rebalancePluginList();

                // Due tasks start at most about half a second late.
                Thread.sleep(500);
            }
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }


    /**
     * Returns true only when the task is submitted; false when it is queued to move or offloaded,
     * telling the caller to drop it from its current list.
     */
    private boolean schedulePlugin(PeriodicExecutor pluginTask, int periodValue) {
        String pluginName = pluginTask.getPluginInstance().getPluginName();

        if(!pluginTask.isEligibleForOffload()) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Plugin period value: " + periodValue + " Projected period value: " + pluginTask
                        .getProjectedIntervalTime());
            }

            // For example, a task in the 60 s group projecting 120 s is queued to move and does
            // not run this pass.
            if (pluginTask.getProjectedIntervalTime() != periodValue) {
                mllPluginMoveList.addLast(pluginTask);
            } else {
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("Executing periodic plugin: " + pluginName);
                }
                moPeriodicThreadPool.execute(pluginTask);
                return true;
            }
        }
        else {
            mLogger.warn("Offloading periodic plugin: " + pluginName);
            // Calls onStop, removes the plugin from the manager, then publishes the offload
            // message.
            Scheduler.invokeFunction(pluginTask.getPluginInstance(), Enums.EnumPluginMethods.onStop);
            moPluginMgr.removePlugin(pluginTask.getPluginInstance());
            Scheduler.publishOffloadMessage(pluginName);
        }

        return false;
    }

    private void rebalancePluginList() {
        if(mllPluginMoveList.size() > 0) {
            Iterator<PeriodicExecutor> iterator = mllPluginMoveList.iterator();
            while(iterator.hasNext()) {
                PeriodicExecutor pe = iterator.next();

                // remove from move list and add to the new interval
                iterator.remove();

                addTaskToCorrectInterval(pe);
            }
        }
    }

    private void addTaskToCorrectInterval(PeriodicExecutor pluginTask) {
        mLogger.info("Moving plugin to interval value : " + (int) pluginTask.getProjectedIntervalTime());

        boolean bNewInterval = false;

        // The projected value is cast to int here and below to match the Integer keys of the map.
        List<PeriodicExecutor> pluginListValue = mmapPeriodToPluginInfo.get((int) pluginTask.getProjectedIntervalTime());
        if (pluginListValue == null) {
            pluginListValue = new LinkedList<>();
            bNewInterval = true;
        }
        pluginListValue.add(pluginTask);
        // Needed for new lists; an existing list has already been changed in place.
        mmapPeriodToPluginInfo.put((int) pluginTask.getProjectedIntervalTime(), pluginListValue);


        // update the time list
        if(bNewInterval) {
            // create new entry
            PeriodicPluginDetails plugin = new PeriodicPluginDetails();
            plugin.miPeriodValue = (int) pluginTask.getProjectedIntervalTime();
            // A newly created group first runs one full period from now, unlike the initial
            // groups, which are due at once.
            plugin.mlNextExecEpochInMillis = System.currentTimeMillis() + (plugin.miPeriodValue * 1000);
            plugin.mPluginsTaskList = pluginListValue;
            mPeriodicPluginsList.add(plugin);
        }
    }

    private void populateTaskMap() {
        mLogger.info("populateTaskMap invoked");
        mmapPeriodToPluginInfo = new HashMap<>();
        for (PluginInstance pi : mLstPeriodicExecutors) {
            PeriodicExecutor pluginTask = new PeriodicExecutor(pi);

            // Plugins with the same intervalSec share one list, for example two at 30 and one at
            // 60 give two keys.
            List<PeriodicExecutor> pluginListValue = mmapPeriodToPluginInfo.get(pi.getIntervalSec().intValue());
            if (pluginListValue == null) {
                pluginListValue = new LinkedList<>();
            }

            pluginListValue.add(pluginTask);

            mmapPeriodToPluginInfo.put(pi.getIntervalSec().intValue(), pluginListValue);
        }
    }

    private void populateTaskList() {
        mLogger.info("populateTaskList invoked");
        mPeriodicPluginsList = new LinkedList<>();

        // HashMap order decides the order of the entries, so no order between intervals is set.
        mmapPeriodToPluginInfo.forEach((key, value) -> {
            PeriodicPluginDetails plugin = new PeriodicPluginDetails();
            plugin.miPeriodValue = key;
            // Each initial group is due on the first pass of run.
            plugin.mlNextExecEpochInMillis = System.currentTimeMillis();
            plugin.mPluginsTaskList = value;

            // add to list
            mPeriodicPluginsList.add(plugin);
            mLogger.info("Added " + plugin.mPluginsTaskList.size() + " plugins to period of value " + plugin.miPeriodValue);
        });

        mLogger.info("Periodic plugins list created of size: " + mPeriodicPluginsList.size());
    }

}
