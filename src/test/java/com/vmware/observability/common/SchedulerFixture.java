package com.vmware.observability.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.PluginManager;
import com.vmware.stellar.scheduler.Scheduler;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Runs the scheduler of this test JVM on a database made by the program's setupdb.sh in a temp
 * folder, with the named entries of the default plugin file, and records what reaches the bus.
 */
public class SchedulerFixture {
	public final File moDir;
	public final String msDb;
	private final JsonObject moPlugins = new JsonObject();
	private final List<Message> moSeen = new ArrayList<>();
	private final List<Process> moProcesses = new ArrayList<>();

	public SchedulerFixture() throws Exception {
		moDir = Files.createTempDirectory("obs-test").toFile();
		msDb = new File(moDir, "stellar.db").getPath();
		assertTrue(new ProcessBuilder("bash", "files/etc/vmware-observability/scripts/setupdb.sh", msDb).inheritIO().start().waitFor() == 0);
	}

	public int sql(String sql, Object... args) throws Exception {
		return Sqlite.getInstance().execute(msDb, sql, args);
	}

	/** Adds the default plugin file's entry, with the given keys (e.g. "period", 1) replaced. */
	public SchedulerFixture plugin(String name, Object... keyValues) throws Exception {
		JsonObject entry = JsonParser.parseReader(new FileReader("files/etc/vmware-observability/plugin.json"))
				.getAsJsonObject().getAsJsonObject(name);
		for (int i = 0; i < keyValues.length; i += 2)
			entry.addProperty((String) keyValues[i], (Number) keyValues[i + 1]);
		moPlugins.add(name, entry);
		return this;
	}

	public void start() throws Exception {
		File pluginFile = new File(moDir, "plugin.json");
		Files.writeString(pluginFile.toPath(), moPlugins.toString());
		Constants.gsDefaultSqliteDbPath = msDb;
		PluginManager.setPluginJsonFilePath(pluginFile.getPath());
		EventBus.getDefault().register(this);
		assertTrue(Scheduler.getInstance().bootstrap());
	}

	/** Starts it with these "name": {...} entries as well. */
	public void start(String... entries) throws Exception {
		JsonParser.parseString("{" + String.join(",", entries) + "}").getAsJsonObject().entrySet()
				.forEach(entry -> moPlugins.add(entry.getKey(), entry.getValue()));
		start();
	}

	@Subscribe
	public void onMessage(Message message) {
		synchronized (moSeen) {
			moSeen.add(message);
		}
	}

	/** Forgets the messages seen so far. */
	public void clear() {
		synchronized (moSeen) {
			moSeen.clear();
		}
	}

	/** The payload of the first message from producer.topic that the test accepts, waiting up to secs. */
	public JsonElement await(String producerTopic, Predicate<JsonElement> accept, int secs) throws Exception {
		for (long end = System.currentTimeMillis() + secs * 1000L; System.currentTimeMillis() < end; Thread.sleep(200)) {
			synchronized (moSeen) {
				for (Message m : moSeen) {
					if (from(m, producerTopic)) {
						JsonElement payload = JsonParser.parseString(m.getMessage());
						if (accept.test(payload))
							return payload;
					}
				}
			}
		}
		fail("nothing accepted on " + producerTopic);
		return null;
	}

	/** Whether a message from producer.topic was seen since the last clear. */
	public boolean seen(String producerTopic) {
		return seen(m -> from(m, producerTopic));
	}

	/** Whether a message that the test accepts was seen since the last clear. */
	public boolean seen(Predicate<Message> accept) {
		synchronized (moSeen) {
			return moSeen.stream().anyMatch(accept);
		}
	}

	private static boolean from(Message message, String producerTopic) {
		return (message.getProducer() + "." + message.getTopic()).equals(producerTopic);
	}

	/** Re-posts the first message seen on producer.topic, as its producer would. */
	public void repost(String producerTopic, int times) {
		Message message;
		synchronized (moSeen) {
			message = moSeen.stream().filter(m -> from(m, producerTopic)).findFirst().get();
		}
		for (int i = 0; i < times; i++)
			EventBus.getDefault().post(message);
	}

	/** Posts a message on the bus as its producer would. */
	public static void post(String producer, String topic, String payload) {
		EventBus.getDefault().post(new Message() {
			{
				setProducer(producer);
				setTopics(topic);
				setMessage(payload);
			}
		});
	}

	/** Starts a process that close() ends (by its pid). */
	public Process spawn(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(moDir, "spawn.log")).start();
		moProcesses.add(process);
		return process;
	}

	/** Starts an idle JVM whose command line holds tag, with the given JVM options. */
	public Process spawnJvm(String tag, String... options) throws Exception {
		File idle = new File(moDir, "Idle.java");
		Files.writeString(idle.toPath(), "class Idle { public static void main(String[] a) throws Exception { Thread.sleep(600000); } }");
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dtag=" + tag));
		command.addAll(List.of(options));
		command.add(idle.getPath());
		return spawn(command.toArray(new String[0]));
	}

	public void close() throws Exception {
		for (Process process : moProcesses) {
			process.destroyForcibly();
			process.waitFor();
		}
		new ProcessBuilder("rm", "-rf", moDir.getPath()).start().waitFor();
	}
}
