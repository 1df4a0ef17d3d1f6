package com.vmware.observability.network;

import com.vmware.observability.common.SchedulerFixture;
import com.vmware.stellar.network.regular.ClientSocket;

import java.io.IOException;

/**
 * Test rig: the scheduler fixture (a fresh database made by the program's setupdb.sh, a plugin
 * file, the scheduler) with the bus on both sides of a publisher/subscriber pair (test messages go
 * in as producer "test", and what the subscribers post as producer "subscriber" is collected).
 */
public class BusRig extends SchedulerFixture {
	public BusRig() throws Exception {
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

	/** Whether a subscriber has posted the text. */
	public boolean received(String text) {
		return seen(m -> "subscriber".equals(m.getProducer()) && text.equals(m.getMessage()));
	}

	public static void post(String topic, String text) {
		post("test", topic, text);
	}

	/**
	 * Logs in to a plain publisher as an outside client (the credentials line ends in CRLF) and
	 * returns the first payload it is sent, or null when the publisher closes the connection (or
	 * sends nothing for 10 s).
	 */
	public static String loginAndReceive(int port, String credentials, String topic, String text) throws Exception {
		ClientSocket client = new ClientSocket("127.0.0.1", port);
		try {
			client.send((credentials + "\r\n").getBytes());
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
			if (received(text)) {
				return true;
			}
			post(topic, text);
		}
		return received(text);
	}
}
