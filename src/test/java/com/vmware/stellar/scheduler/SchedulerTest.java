/*
 * Boots the Scheduler singleton once for the whole class. Setup writes shell scripts and a
 * plugin.json with periodic, daemon, threshold, onetime and ondemand entries into a temporary
 * directory, points the SQLite path and the plugin file there, and subscribes a Listener to the
 * default EventBus. It then bootstraps the scheduler and starts runLoop on a daemon thread. The
 * tests share that one running scheduler and poll what it leaves behind: messages collected in
 * mlMessages, marker files the scripts write, and the PluginManager's type lists. Each test
 * therefore checks an outcome that stays true once reached.
 */
package com.vmware.stellar.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the real Scheduler, with no database, on a plugin file of every kind of plugin, and its
 * supervision loop.
 */
public class SchedulerTest {
	private static File moDir;
	/**
	 * Copy-on-write because the listener appends from EventBus background threads while tests
	 * stream over the list.
	 */
	private static final List<Message> mlMessages = new CopyOnWriteArrayList<>();
	/**
	 * Every script below defines these functions; periodic.sh also adds onStart, onStop and
	 * deflate.
	 */
	private static final String gsFunctions = "register(){ :; }\nunregister(){ :; }\ncleanup(){ :; }\n";

	public static class Listener {
		@Subscribe(threadMode = ThreadMode.ASYNC)
		public void onMessage(Message message) {
			mlMessages.add(message);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		moDir = Files.createTempDirectory("scheduler").toFile();
		// Set before bootstrap, so the scheduler's database is created inside moDir, where the
		// first test looks for it.
		Constants.gsDefaultSqliteDbPath = new File(moDir, "stellar.db").getPath();
		// Its execute prints publishData that puts tasks.running = 7 on the topic load.
		script("periodic.sh", gsFunctions + "onStart(){ :; }\nonStop(){ :; }\ndeflate(){ :; }\n"
				+ "execute(){ echo '{\"publishData\":[{\"topic\":\"load\",\"payload\":{\"tasks\":{\"running\":7}}}]}'; }\n");
		// valueAt appends its arguments to threshold.out; for the busy check they produce busy
		// loadScript.load running=7.
		script("threshold.sh", gsFunctions + "valueAt(){ echo \"$1 $2.$3 $4=$6\" >> " + moDir + "/threshold.out; }\n");
		script("once.sh", gsFunctions + "execute(){ touch " + moDir + "/once.out; }\n");
		// This marker is written by register, not execute, so it shows that the on-demand plugin
		// was registered.
		script("ondemand.sh", "register(){ touch " + moDir + "/ondemand.out; }\nunregister(){ :; }\ncleanup(){ :; }\nexecute(){ :; }\n");
		// loadScript runs every second for two iterations and publishes to load, and thresholds
		// listens to it. busy fires when tasks.running exceeds 5, which 7 does. failing listens to
		// a topic nobody publishes, properties is built through its getInstance method, and
		// missingClass names a class that does not exist.
		String plugins = "{"
				+ "\"loadScript\":{\"type\":\"periodic\",\"script\":\"" + moDir + "/periodic.sh\",\"fingerPrint\":\"1\",\"period\":1,"
				+ "\"runlength\":1,\"iterations\":2,\"publish\":\"yes\",\"publishToTopics\":[\"load\"]},"
				+ "\"thresholds\":{\"type\":\"daemon\",\"class\":\"com.vmware.stellar.scheduler.ThresholdPluginScheduler\",\"fingerPrint\":\"1\","
				+ "\"listenToTopics\":[{\"source\":\"loadScript\",\"topic\":\"load\"}]},"
				+ "\"busy\":{\"type\":\"threshold\",\"script\":\"" + moDir + "/threshold.sh\",\"fingerPrint\":\"1\",\"thresholdData\":[{"
				+ "\"source\":\"loadScript\",\"topic\":\"load\",\"pathToKey\":\"tasks.running\",\"valueType\":\"int\",\"unit\":\"tasks\","
				+ "\"operand\":\">\",\"value\":5}]},"
				+ "\"once\":{\"type\":\"onetime\",\"script\":\"" + moDir + "/once.sh\",\"fingerPrint\":\"1\"},"
				+ "\"onDemand\":{\"type\":\"ondemand\",\"script\":\"" + moDir + "/ondemand.sh\",\"fingerPrint\":\"1\"},"
				+ "\"failing\":{\"type\":\"daemon\",\"class\":\"com.vmware.stellar.scheduler.FailingDaemon\",\"fingerPrint\":\"1\","
				+ "\"listenToTopics\":[{\"source\":\"nobody\",\"topic\":\"none\"}]},"
				+ "\"properties\":{\"type\":\"periodic\",\"class\":\"com.vmware.stellar.common.PropertiesPlugin\",\"singletonApi\":\"getInstance\","
				+ "\"fingerPrint\":\"1\",\"period\":60,\"runlength\":5},"
				+ "\"missingClass\":{\"type\":\"onetime\",\"class\":\"com.vmware.stellar.NoSuchPlugin\",\"fingerPrint\":\"1\"}}";
		Files.write(new File(moDir, "plugin.json").toPath(), plugins.getBytes());
		// Registered before bootstrap so that no message from the first runs is missed.
		EventBus.getDefault().register(new Listener());
		PluginManager.setPluginJsonFilePath(new File(moDir, "plugin.json").getPath());

		Scheduler scheduler = Scheduler.getInstance();
		assertTrue(scheduler.bootstrap());
		Thread loop = new Thread(() -> {
			try {
				scheduler.runLoop();
			} catch (Exception e) {
				// A Runnable cannot throw checked exceptions; the wrapper ends only the loop
				// thread.
				throw new RuntimeException(e);
			}
		});
		// A daemon thread lets the JVM exit while runLoop is still going.
		loop.setDaemon(true);
		loop.start();
	}

	private static void script(String name, String content) throws Exception {
		Files.write(new File(moDir, name).toPath(), content.getBytes());
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 checks 100 ms apart, about 30 s; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static boolean offloaded(String pluginName) {
		// The spaces around the name keep one plugin name from matching inside another.
		return mlMessages.stream().anyMatch(m -> "offloadInfo".equals(m.getTopic()) && m.getMessage().contains(" " + pluginName + " "));
	}

	private static List<String> loadedNames() throws Exception {
		PluginManager manager = PluginManager.getInstance();
		List<PluginInstance> all = new ArrayList<>();
		for (List<PluginInstance> list : new List[] {manager.getDaemonTypeList(), manager.getIntervalTypeList(),
				manager.getAtOnceTypeList(), manager.getOnDemandTypeList(), manager.getThresholdTypeList()}) {
			// A getter may return null, and such a list is skipped.
			if (list != null)
				all.addAll(list);
		}
		List<String> names = new ArrayList<>();
		all.forEach(pi -> names.add(pi.getPluginName()));
		return names;
	}

	@Test
	public void startCreatesTheDatabaseAndRunsEachKindOfPlugin() throws Exception {
		assertTrue(new File(Constants.gsDefaultSqliteDbPath).exists());
		assertNotNull(Sqlite.getInstance().getValue(Constants.gsDefaultSqliteDbPath, "stellarsettings", "value", "name", "plugin.json.path"));
		waitFor(() -> new File(moDir, "once.out").exists());
		assertTrue(new File(moDir, "ondemand.out").exists());
		assertTrue(loadedNames().contains("onDemand"));
	}

	@Test
	public void periodicScriptPublishesToTheDaemonThatListens() throws Exception {
		// The producer is the plugin name, the topic comes from publishData, and the message is
		// the payload as compact JSON.
		waitFor(() -> mlMessages.stream().anyMatch(m -> "loadScript".equals(m.getProducer()) && "load".equals(m.getTopic())
				&& m.getMessage().equals("{\"tasks\":{\"running\":7}}")));
	}

	@Test
	public void thresholdPassedCallsTheThresholdScriptWithTheValue() throws Exception {
		File out = new File(moDir, "threshold.out");
		waitFor(out::exists);
		assertEquals("busy loadScript.load running=7", Files.readAllLines(out.toPath()).get(0));
	}

	@Test
	public void pluginsAreOffloadedWhenIterationsAreUsedUpOrTheyKeepFailing() throws Exception {
		// loadScript is offloaded once its two iterations are used up, and failing once its
		// executions keep throwing; the thresholds daemon stays loaded.
		waitFor(() -> offloaded("loadScript"));
		waitFor(() -> offloaded("failing"));
		assertFalse(loadedNames().contains("loadScript"));
		assertFalse(loadedNames().contains("failing"));
		assertTrue(loadedNames().contains("thresholds"));
	}

	@Test
	public void propertiesPluginAnswersFromTheConfigFolder() throws Exception {
		assertEquals("vmware-observability", PluginManager.getInstance().getPropertiesPlugin().getPropertyDetail("observability.json", "service.name"));
	}

	@Test
	public void entriesWithAMissingClassAreSkipped() throws Exception {
		List<String> names = loadedNames();
		// The missing class drops only its own entry; once, from the same file, still loads.
		assertFalse(names.contains("missingClass"));
		assertTrue(names.contains("once"));
	}
}
