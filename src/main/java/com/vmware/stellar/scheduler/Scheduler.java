/*
 * Boots and supervises plugin scheduling as a process-wide singleton. bootstrap restores the
 * SQLite database when needed, then starts daemon plugins on one thread each, interval plugins
 * together on a single PeriodicScheduler thread, and one-time plugins on a pool of ten threads.
 * runLoop must follow a successful bootstrap, because it relies on the database files and running
 * flag that bootstrap sets. While that flag is true, runLoop wakes about once a second to revive
 * dead threads, offload daemons that report themselves eligible, and copy the database to its
 * backup. Offloading a plugin optionally calls its onStop, posts a notice on the default EventBus,
 * then removes the plugin from the PluginManager.
 */
package com.vmware.stellar.scheduler;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.executor.DaemonExecutor;
import com.vmware.stellar.executor.GenericExecutor;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;
import com.vmware.stellar.subprocess.SubProcess;
import com.vmware.stellar.subprocess.SubProcessException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.greenrobot.eventbus.EventBus;

public final class Scheduler {

	private PluginManager moPluginMgr = null;
	private PeriodicScheduler moPeriodicScheduler = null;
	private Thread mPeriodicTaskThread = null;
	/**
	 * Holds only the interval plugins whose onStart returned true; this list is handed to the
	 * PeriodicScheduler.
	 */
	private LinkedList<PluginInstance> mPeriodicPluginLst = null;
	/**
	 * The live database file and its ".bkp" sibling, both assigned in validateDB; runLoop copies
	 * the first over the second.
	 */
	private File moSqliteDBFile;
	private File moBackupDBFile;
	/**
	 * Each entry pairs a daemon executor with its current thread; revival swaps the thread, and
	 * offloading removes the entry.
	 */
	private LinkedList<DaemonInfo> mDaemonTaskThreadList;
	/**
	 * Set true before any plugin starts and false if bootstrap throws; runLoop keeps looping only
	 * while it is true.
	 */
	private boolean mbIsRunning = false;
	/**
	 * Assigned only inside getInstance, so publishOffloadMessage needs getInstance to have run
	 * first.
	 */
	private static EventBus moEventBus;
    private static volatile Scheduler _instance = null;

	/**
	 * The thread field is reassigned on revival while the executor stays the same, so the
	 * executor's own state carries over to the new thread.
	 */
	private class DaemonInfo
	{
		public DaemonExecutor moTask;
		public Thread moThread;
				
		public DaemonInfo(DaemonExecutor task, Thread taskThread)
		{
			moTask = task;
			moThread = taskThread;
		}
	}
	
    private static Log mLogger = LogFactory.getLog(Scheduler.class);    
    
    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two instances.
     */
    public static Scheduler getInstance() 
    {
        if (_instance == null) {

          synchronized (Scheduler.class) {
            
            if (_instance == null) {
                _instance = new Scheduler();
                moEventBus = EventBus.getDefault();
            }    
          }
          
        }
        
        return _instance;
    }

    /**
     * Recreates the DB from the backup copy, or else from the setup script, only when the live
     * file is missing or empty (opening a missing file creates it empty). Any failure here propagates to bootstrap, which then returns false.
     */
    private void validateDB() throws IOException, SubProcessException, InterruptedException {
		moSqliteDBFile = new File(Constants.gsDefaultSqliteDbPath);
		moBackupDBFile = new File(Constants.gsDefaultSqliteDbPath + ".bkp");

		// A zero-byte file is treated the same as a missing one, so a truncated database is
		// restored rather than used.
		if(moSqliteDBFile.exists() == false || moSqliteDBFile.length() == 0)
		{
			if(moBackupDBFile.exists() == true)
			{
				// use the backup
				mLogger.error("Stellar DB file does not exist. Copying it from backup");
				Path src = moBackupDBFile.toPath();
		    	Path des = moSqliteDBFile.toPath();
		    	// The target is absent or empty, so replacing it loses nothing.
		    	Files.copy(src, des, StandardCopyOption.REPLACE_EXISTING);
	    	}
			else
			{	
				// With no backup available, the setup script is given the database path; if the
				// subprocess fails, its SubProcessException propagates up to bootstrap.
				String[] cmdArray = {"bash",  "/etc/vmware-observability/scripts/setupdb.sh", Constants.gsDefaultSqliteDbPath};
				SubProcess runScripts = new SubProcess();
			    runScripts.execute(cmdArray);
			}
			
		}
		
		// Lock files are removed on every bootstrap, whether or not a restore happened.
		String cmdArray[] = {"bash", "-c", "rm -f /storage/db/*.lck"};
		SubProcess runScripts = new SubProcess();
	    runScripts.execute(cmdArray);
	}
	
	public boolean bootstrap() {
		
		mLogger.info("Bootstrapping the scheduler");
		
		// validateDB runs first, so a database failure returns false before any plugin has
		// started.
		try {
			// Validate DB -- start
			validateDB();
			// Validate DB -- end

			mbIsRunning = true;

			mLogger.info("Initialising the plugin manager");
			moPluginMgr = PluginManager.getInstance();

			mLogger.info("Lazarus executor management for daemon type plugins");
			// Plugins start in a fixed order: daemons, then interval plugins, then one-time
			// plugins.
			createLazarusTasks();
			startPeriodicTasks();
			startOnetimeTasks();
    
			return true;
		} catch(Exception e) {
			mbIsRunning = false;
			mLogger.error("Exception occurred while bootstrapping scheduler: ", e);
			return false;
		}
	}
	
	public void runLoop() throws Exception
	{
        // loop is reset to 0 each time it reaches 600, so it stays far below the short maximum of
        // 32767.
        short loop = 0;
		while(mbIsRunning == true)
		{
			manageLazarusTasks();
				
			// Stays null when no interval plugin survived onStart; in that case there is nothing
			// to revive.
			if(mPeriodicTaskThread != null)
			{
				if(mPeriodicTaskThread.isAlive() == false)
				{
					// The new thread runs the same PeriodicScheduler object, so that object's
					// state survives the restart.
					mPeriodicTaskThread = new Thread(moPeriodicScheduler);
					if(mPeriodicTaskThread != null)
						mPeriodicTaskThread.start();
					else
						mLogger.fatal("Unable to revive periodic scheduler thread.");
				}
			}

			Thread.sleep(1000);

			// Back up the DB every 600 iterations
			if((++loop) % 600 == 0)
			{
				loop = 0;
				Path src = moSqliteDBFile.toPath();
            	Path des = moBackupDBFile.toPath();
            	Files.copy(src, des, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		mLogger.info("Scheduler terminated");
	}

	// Revive dead daemon threads and offload the ones eligible for it

	private void manageLazarusTasks() throws Exception
	{
		mLogger.info("Lazarus executor management monitor.");

		try 
		{
			// An explicit Iterator is used so that an offloaded entry can be removed during the
			// walk without a ConcurrentModificationException.
			Iterator<DaemonInfo> daemonTaskIter = mDaemonTaskThreadList.iterator();
			while(daemonTaskIter.hasNext())
			{
				DaemonInfo daemonTask = daemonTaskIter.next();

				if(daemonTask.moThread.isAlive() == false)
				{
					mLogger.warn("Daemon thread of plugin " + daemonTask.moTask.getPluginInstance().getPluginName() + "found dead. Reviving it.");

					// revive it one more time
					Thread pluginThread = createDaemonThread(daemonTask.moTask);
					// On success the entry keeps its executor and only its thread is replaced.
					if(pluginThread != null)
						daemonTask.moThread = pluginThread;
						else
							mLogger.fatal("Failed to create daemon thread");
				}

				else 
				{
					if(daemonTask.moTask.isEligibleForOffload() == true)
					{
						mLogger.warn("Daemon plugin: " + daemonTask.moTask.getPluginInstance().getPluginName() + "eligible for offload. Offloading it.");
						// The interrupt asks the daemon to stop, and the loop below blocks this
						// monitor, polling every 100 ms, until the thread has actually exited.
						daemonTask.moThread.interrupt();

						while (daemonTask.moThread.isAlive() == true) {
							Thread.sleep(100);
						}
						// This runs only after the thread has ended, so onStop never overlaps the
						// daemon's own work.
						offloadPlugin(daemonTask.moTask.getPluginInstance(), true);	

						daemonTaskIter.remove();
					}
				}
			}
		}

		catch(Exception e)
		{
			// An exception ends this pass early; entries not yet visited are checked again on the
			// next pass of runLoop.
			e.printStackTrace();
		}
	}

	private void createLazarusTasks() throws Exception {

		// For each daemon plugin the sequence is preStart, then onStart, then a started thread; a
		// failure before the thread offloads the plugin without onStop, since onStart never
		// succeeded.
		List<PluginInstance> daemonPluginLst = moPluginMgr.getDaemonTypeList();

		if(daemonPluginLst != null && daemonPluginLst.size() != 0)
		{
			for (PluginInstance daemonPlugin : daemonPluginLst) {
				
				try{
					mLogger.info("Invoking preStart methods for plugin: " + daemonPlugin.getPluginName());
					daemonPlugin.invokePreStartMethods();
				}
				catch(Exception e) {
					mLogger.error("preStart methods invocation failed for plugin: " + daemonPlugin.getPluginName());
					offloadPlugin(daemonPlugin, false);
					continue;
				}
				// invoke onstart function
				if(invokeFunction(daemonPlugin, Enums.EnumPluginMethods.onStart))
				{
					mLogger.info("Creating daemon plugin executor for plugin : " + daemonPlugin.getPluginName());
					DaemonExecutor pluginTask = new DaemonExecutor(daemonPlugin);
					if(pluginTask != null)
					{
						Thread pluginThread = createDaemonThread(pluginTask);
						if(pluginThread != null)
						{
							DaemonInfo pluginThreadInfo = new DaemonInfo(pluginTask, pluginThread);
							mDaemonTaskThreadList.add(pluginThreadInfo);
						}
						else
							offloadPlugin(daemonPlugin, true);
					}
					else
						offloadPlugin(daemonPlugin, true);
				}
				else
				{
					mLogger.error("Failed to create daemon executor. OnStart failed for plugin: " + daemonPlugin.getPluginName());
					// invokeFunction returns false both when onStart returns false and when it
					// throws, so both cases end up here.
					offloadPlugin(daemonPlugin, false);
				}
			}
		}
		else
			mLogger.warn("No daemon plugins configured for scheduling");
	}
	
	private void offloadPlugin(PluginInstance plugin, boolean onStop)
	{
		// Logged at fatal level for every offload, including the eligibility-based offloads from
		// manageLazarusTasks.
		mLogger.fatal("Failed to schedule plugin: " + plugin.getPluginName());
		
		// Invoke plugin onStop function
		if(onStop == true)
			invokeFunction(plugin, Enums.EnumPluginMethods.onStop);
		// Send notification to topic -- offloaded (before removal clears the plugin's name)
		publishOffloadMessage(plugin.getPluginName());
		// Remove plugin from plugin manager
		moPluginMgr.removePlugin(plugin);
	}
  
    /**
     * Builds an anonymous Message whose instance initializer sets the producer, the "offloadInfo"
     * topic and the description, then posts it synchronously through the shared EventBus.
     */
    public static void publishOffloadMessage(String pluginName) {
        // Create new message object
        final String msgDesc = String.format("Plugin %s offloaded for either resource overconsumption or iteration count achievement", pluginName);
        Message offloadMsg = new Message() {
            {
              setProducer("scheduler");
              setTopics("offloadInfo");          
              setMessage(msgDesc);
            }
        };
        moEventBus.post(offloadMsg);       
    }

	/**
	 * Only onStart's return value is passed back; any other method yields true once the call
	 * completes. Any exception is logged with a dump of the plugin's state, and the method returns
	 * false. This includes a failed lookup, a failure inside the plugin, or a null or non-Boolean
	 * result from onStart, which throws when unboxed.
	 */
	public static boolean invokeFunction(PluginInstance plugin, Enums.EnumPluginMethods method)
	{
		try{
			
            boolean bRetValue = true;
			Method function = plugin.getMethod(method);
			if(method == Enums.EnumPluginMethods.onStart) {
				bRetValue = ((boolean)function.invoke(plugin.getPluginClassObject()));
            } else {
				function.invoke(plugin.getPluginClassObject());
            }
            return bRetValue;
		}
		catch(Exception e)
		{
			mLogger.error("Framework could not invoke the method onStart/onStop for the plugin : " + plugin.getPluginName() + ". Exception: " + e);
			e.printStackTrace();
			Prints.printObjectState(PluginInstance.class, plugin, mLogger);
		}	
		return false;
	}
	
	/**
	 * Starts the thread immediately; the caller only stores the returned reference.
	 */
	private Thread createDaemonThread(DaemonExecutor pluginTask)
	{
		Thread pluginThread = new Thread(pluginTask);
		if(pluginThread != null)
		{
			pluginThread.start();
		}
		else
			mLogger.fatal("Unable to create a daemon thread.");
		return pluginThread;
	}	

	private void startPeriodicTasks() throws Exception {
		
		mLogger.info("Starting periodic tasks");

		// Interval plugins pass through the same preStart and onStart filter as daemons; the
		// survivors then share one scheduler thread.
		List<PluginInstance> periodPluginList = moPluginMgr.getIntervalTypeList();
		
		if(periodPluginList != null && periodPluginList.size() != 0)
		{
			mPeriodicPluginLst = new LinkedList<>();

			for (PluginInstance plugin : periodPluginList) {

				try {
					mLogger.info("Invoking preStart methods for plugin: " + plugin.getPluginName());
                    plugin.invokePreStartMethods();
				} catch(Exception e) {
					mLogger.error("preStart methods invocation failed for plugin: " + plugin.getPluginName());
					offloadPlugin(plugin, false);
					continue;
				}
				
				if(invokeFunction(plugin, Enums.EnumPluginMethods.onStart))
					mPeriodicPluginLst.add(plugin);
				else
					offloadPlugin(plugin, false);
			}

			if(mPeriodicPluginLst.size() > 0)
			{
				moPeriodicScheduler = new PeriodicScheduler(mPeriodicPluginLst, moPluginMgr);
				mPeriodicTaskThread = new Thread(moPeriodicScheduler);
				if(moPeriodicScheduler != null && mPeriodicTaskThread != null)
					mPeriodicTaskThread.start();
				else
				{
					mLogger.fatal("Unable to schedule periodic tasks. Stopping all periodic plugins");
					for(PluginInstance plugin : mPeriodicPluginLst)
					{
						offloadPlugin(plugin, true);
					}
				}
			}
			else
				mLogger.info("No periodic type plugins found for scheduling");
		}
		else
			mLogger.warn("No periodic type plugins configured for scheduling");
				
	}
	
	private void startOnetimeTasks() throws Exception {
		
		mLogger.info("Starting one time tasks");
		
		List<PluginInstance> oneTimePluginLst = moPluginMgr.getAtOnceTypeList();
		
		if(oneTimePluginLst != null && oneTimePluginLst.size() != 0)
		{
			// The pool is capped at ten threads, so plugins beyond the tenth wait in its queue. No
			// preStart or onStart call is made for these plugins here.
			ThreadPoolExecutor oneTimeTaskExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
	
			for(PluginInstance pluginInst : oneTimePluginLst)
			{
				mLogger.info("Scheduling onetime plugin: " + pluginInst.getPluginName());
				GenericExecutor pluginTask = new GenericExecutor(pluginInst);
				oneTimeTaskExecutor.execute(pluginTask);
			}
			
			// shutdown lets queued tasks run to completion but accepts no new ones, and it returns
			// without waiting for them.
			oneTimeTaskExecutor.shutdown();
		}
		else
			mLogger.warn("No onetime type plugins configured for scheduling");
	}
	
	/**
	 * The list is created here so that manageLazarusTasks can iterate it even when no daemon
	 * plugin started.
	 */
	private Scheduler() {
		mDaemonTaskThreadList = new LinkedList<>();
	}
}
