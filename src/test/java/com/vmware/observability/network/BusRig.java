package com.vmware.observability.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.network.regular.ClientSocket;
import com.vmware.stellar.plugin.PluginManager;
import com.vmware.stellar.scheduler.Scheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Test rig: a fresh database made by the program's setupdb.sh, a plugin file, the scheduler, and
 * the bus on both sides of a publisher/subscriber pair (test messages go in as producer "test",
 * and what the subscribers post as producer "subscriber" is collected).
 */
public class BusRig {
	public final Path dir;
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());

	public BusRig() throws Exception {
		dir = Files.createTempDirectory("obs-net");
		Constants.gsDefaultSqliteDbPath = dir + "/stellar.db";
		Process p = new ProcessBuilder("bash", "files/etc/vmware-observability/scripts/setupdb.sh", Constants.gsDefaultSqliteDbPath)
				.inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	public void sql(String sql, Object... args) throws Exception {
		Sqlite.getInstance().execute(Constants.gsDefaultSqliteDbPath, sql, args);
	}

	/** Entries are "name": {...} texts, joined into the plugin file the scheduler loads. */
	public void start(String... entries) throws Exception {
		File json = new File(dir.toFile(), "plugin.json");
		Files.write(json.toPath(), ("{" + String.join(",", entries) + "}").getBytes());
		PluginManager.setPluginJsonFilePath(json.getPath());
		EventBus.getDefault().register(this);
		assertTrue(Scheduler.getInstance().bootstrap());
	}

	/** listen: comma-separated topics of producer "test"; preStart: the JSON array of calls. */
	public static String daemon(String name, String cls, String listen, String publish, String preStart) {
		return String.format("\"%s\": {\"type\": \"daemon\", \"class\": \"%s\", \"fingerPrint\": \"1\"%s%s, \"preStartMethods\": %s}",
				name, cls, listen == null ? "" : ", \"listenToTopics\": [{\"source\": \"test\", \"topic\": \""
						+ listen.replace(",", "\"}, {\"source\": \"test\", \"topic\": \"") + "\"}]",
				publish == null ? "" : ", \"publish\": \"yes\", \"publishToTopics\": [\"" + publish + "\"]", preStart);
	}

	public static String auth(String cls) {
		return "\"auth\": {\"type\": \"authenticate\", \"class\": \"" + cls + "\", \"fingerPrint\": \"1\"}";
	}

	@Subscribe
	public void onMessage(Message message) {
		if ("subscriber".equals(message.getProducer())) {
			received.add(message.getMessage());
		}
	}

	public static void post(String topic, String text) {
		EventBus.getDefault().post(new Message() {
			{
				setProducer("test");
				setTopics(topic);
				setMessage(text);
			}
		});
	}

	/**
	 * Logs in to a plain publisher as an outside client and returns the first payload it is sent,
	 * or null when the publisher closes the connection (or sends nothing for 10 s).
	 */
	public static String loginAndReceive(int port, String credentials, String topic, String text) throws Exception {
		ClientSocket client = new ClientSocket("127.0.0.1", port);
		try {
			client.send(credentials.getBytes());
			Thread.sleep(1000);
			post(topic, text);
			client.receive();
			return client.getUncompressedPayload();
		} catch (IOException e) {
			return null;
		} finally {
			client.close();
		}
	}

	/** Posts the text on the topic every 300 ms until a subscriber has posted it back. */
	public boolean await(String topic, String text, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(300)) {
			if (received.contains(text)) {
				return true;
			}
			post(topic, text);
		}
		return received.contains(text);
	}
}
