package com.vmware.observability.network;

import static com.vmware.observability.network.BusRig.auth;
import static com.vmware.observability.network.BusRig.daemon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.agent.AgentService;
import com.vmware.stellar.network.websocket.rfc.SSLWSClientSocket;
import com.vmware.stellar.network.websocket.rfc.WSClientSocket;
import com.vmware.stellar.plugin.Daemon;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.net.ssl.SSLHandshakeException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each publisher/subscriber pair of the streaming package, joined by the scheduler with the
 * NoAuthenticationPlugin: a message posted on the publisher's topic reaches the bus again through
 * the subscriber. Consumer "tester" is given topics t1..t6; the plain publisher also serves t0,
 * which it is not given.
 */
public class StreamingTest {
	/**
	 * Built once in start and shared by every test.
	 */
	private static BusRig rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new BusRig();
		String ks = rig.moDir + "/ks.p12";
		Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "obs", "-keyalg", "RSA", "-storetype", "PKCS12",
				"-keystore", ks, "-storepass", "secret", "-keypass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2").inheritIO().start();
		// Without the keystore no TLS pair could start, so keytool must exit 0.
		assertEquals(0, keytool.waitFor());
		// Both the server and the client settings point at the one keystore and password, so each
		// TLS client trusts the self-signed certificate.
		String[][] settings = { { "SSLServerSocket.tlsVersion", "TLSv1.2" }, { "SSLServerSocket.trustStoreType", "PKCS12" },
				{ "SSLServerSocket.trustStore", ks }, { "SSLServerSocket.trustStorePassword", "secret" },
				{ "SSLClientSocket.trustStoreType", "PKCS12" }, { "SSLClientSocket.trustStore", ks },
				{ "SSLClientSocket.trustStorePassword", "secret" } };
		for (String[] setting : settings) {
			// The cast passes the pair as the two bind values rather than as one argument.
			rig.sql("INSERT INTO stellarsettings VALUES(?, ?)", (Object[]) setting);
		}
		// Topics are listed with and without a space after the comma; t0 is left out, which
		// topicNotGivenIsNotSent relies on.
		rig.sql("INSERT INTO consumers(name, topics, status) VALUES('tester', 't1, t2,t3,t4,t5,t6', 1)");
		// The agent stand-in hands FastWSSubscriber the credentials it sends (surefire sets
		// AGENT_BASE_URL to this port and AGENT_SESSION_ID).
		Files.write(rig.moDir.toPath().resolve("servers.json"), "[{\"id\":\"vc1\",\"hostnameOrIp\":\"127.0.0.1\",\"token\":\"{\\\"userName\\\":\\\"Tester\\\"}\"}]".getBytes());
		// Port 3210 and the session id must match what the environment tells FastWSSubscriber,
		// which gets no setCredentials call below.
		new AgentService(3210, System.getenv("AGENT_SESSION_ID"), rig.moDir + "/servers.json").start();

		String net = "com.vmware.observability.network.";
		// Appended to a first call, this adds the setCredentials call and closes the
		// preStartMethods array.
		String creds = ", [\"setCredentials\", \"tester\", \"\"]]";
		// pub listens to t1 and t0; every subscriber posts its frames back as producer
		// "subscriber", which is all BusRig.received checks, so their differing publish topics do
		// not matter here.
		rig.start(auth("com.vmware.observability.gateway.authn.NoAuthenticationPlugin"),
				daemon("pub", net + "regular.Publisher", "t1,t0", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3201\"]]"),
				daemon("sslPub", net + "secure.SSLPublisher", "t2", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3202\"]]"),
				daemon("wsPub", net + "websocket.rfc.WSPublisher", "t3", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3203\"]]"),
				daemon("wssPub", net + "websocket.rfc.WSSSLPublisher", "t4", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3204\"]]"),
				daemon("fastPub", net + "websocket.fast.FastWSPublisher", "t5", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3205\"]]"),
				daemon("fastSslPub", net + "websocket.fast.FastWSSSLPublisher", "t6", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3206\"]]"),
				daemon("sub", net + "regular.Subscriber", null, "metrics", "[[\"setEndpoint\", \"127.0.0.1\", \"3201\"]" + creds),
				daemon("sslSub", net + "secure.SSLSubscriber", null, "metrics", "[[\"setEndpoint\", \"127.0.0.1\", \"3202\"]" + creds),
				daemon("wsSub", net + "websocket.rfc.WSSubscriber", null, "metrics", "[[\"setEndpoint\", \"127.0.0.1\", \"3203\", \"/o\"]" + creds),
				daemon("wssSub", net + "websocket.rfc.WSSSLSubscriber", null, "metrics", "[[\"setEndpoint\", \"127.0.0.1\", \"3204\", \"/o\"]" + creds),
				daemon("fastSub", net + "websocket.fast.FastWSSubscriber", null, "collector", "[[\"setEndpoint\", \"127.0.0.1\", \"3205\", \"/o\"]]"),
				daemon("fastSslSub", net + "websocket.fast.FastWSSSLSubscriber", null, "metrics", "[[\"setEndpoint\", \"127.0.0.1\", \"3206\", \"/o\"]" + creds));
	}

	@Test
	public void plainTcp() throws Exception {
		assertTrue(rig.await("t1", "{\"cpu\": {\"usage\": 12.5}}", 10000));
	}

	@Test
	public void tls() throws Exception {
		assertTrue(rig.await("t2", "{\"tls\": [1, 2, 3]}", 10000));
	}

	/**
	 * A second client logged in to each RFC publisher gets every frame as well, whole: two frames
	 * that arrive together (plain) and a frame longer than one read (TLS).
	 */
	@Test
	public void webSocket() throws Exception {
		// These credentials carry extra spaces and no CRLF.
		byte[] credentials = "{ \"userName\": \"tester\" , \"password\": \"\" } ".getBytes();
		WSClientSocket ws = new WSClientSocket("127.0.0.1", "/o", 3203);
		SSLWSClientSocket wss = new SSLWSClientSocket("127.0.0.1", "/o", 3204);
		try {
			ws.send(credentials);
			wss.send(credentials);
			// Gives both publishers time to admit the clients before the first post.
			Thread.sleep(1000);
			// 300 characters exceed 125, so the WebSocket frame needs the extended 16-bit length
			// field.
			String text = "{\"ws\": \"" + "x".repeat(300) + "\"}";
			String tlsText = "{\"wss\": \"" + "y".repeat(9000) + "\"}";
			assertTrue(rig.await("t3", text, 10000));
			// Posted right after the first text, so the two frames can reach the client together.
			assertTrue(rig.await("t3", "{\"ws\": 2}", 10000));
			assertTrue(rig.await("t4", tlsText, 10000));
			ws.receive();
			assertEquals(text, ws.getPayload());
			// await posts again until the subscriber echoes, so the first text may come more than once.
			do {
				ws.receive();
			} while (ws.getPayload().equals(text));
			// After the repeats of the first text, the next frame must be the second text, whole.
			assertEquals("{\"ws\": 2}", ws.getPayload());
			wss.receive();
			assertEquals(tlsText, wss.getPayload());
		} finally {
			ws.close();
			wss.close();
		}
	}

	/** The test certificate names 127.0.0.1 only, so a TLS client that connects to "localhost" refuses it. */
	@Test(expected = SSLHandshakeException.class)
	public void tlsClientChecksTheHostName() throws Exception {
		// The constructor connects and handshakes, so the exception is thrown before close.
		new SSLWSClientSocket("localhost", "/o", 3204).close();
	}

	@Test
	public void fastWebSocket() throws Exception {
		assertTrue(rig.await("t5", "{\"fast\": 5}", 10000));
		assertTrue(rig.await("t6", "{\"fastTls\": 6}", 10000));
	}

	/** Each publisher closes its port at cleanup, so the next one can listen on it. */
	@Test
	public void publishersReleaseTheirPortAtCleanup() throws Exception {
		// Each publisher binds port 3207 in turn, so any that kept the port after cleanup would
		// make the next onStart fail.
		for (String name : new String[] { "network.regular.Publisher", "network.secure.SSLPublisher", "network.websocket.rfc.WSPublisher",
				"network.websocket.rfc.WSSSLPublisher", "network.websocket.fast.FastWSPublisher", "network.websocket.fast.FastWSSSLPublisher",
				"gateway.websocket.FastWSPublisher" }) {
			Daemon publisher = (Daemon) Class.forName("com.vmware.observability." + name).getConstructor().newInstance();
			publisher.getClass().getMethod("setEndpoint", String.class, String.class).invoke(publisher, "127.0.0.1", "3207");
			assertTrue(name, publisher.onStart());
			publisher.cleanup();
		}
		// This last bind succeeds only if the final publisher also let the port go.
		new ServerSocket(3207, 1, InetAddress.getLoopbackAddress()).close();
	}

	@Test
	public void idleServersDoNotSpin() throws Exception {
		assertTrue(rig.await("t1", "{\"idle\": 1}", 10000));
		assertTrue(rig.await("t2", "{\"idle\": 2}", 10000));
		// The com.sun bean reports the whole JVM's CPU time in nanoseconds.
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long cpu = os.getProcessCpuTime();
		Thread.sleep(2000);
		// Under one second of CPU over two seconds of idle time, counting every thread of this
		// JVM.
		assertTrue(os.getProcessCpuTime() - cpu < 1000_000_000L);
	}

	@Test
	public void topicNotGivenIsNotSent() throws Exception {
		// Confirms the plain pair passes text before t0 is tried.
		assertTrue(rig.await("t1", "{\"given\": 1}", 10000));
		BusRig.post("t0", "{\"notGiven\": 0}");
		// A second round trip on the same connection gives a t0 frame, had it been sent, time to
		// arrive before the check.
		assertTrue(rig.await("t1", "{\"given\": 2}", 10000));
		assertFalse(rig.received("{\"notGiven\": 0}"));
	}
}
