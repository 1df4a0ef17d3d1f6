/*
 * Posts JSON stats on the bus and checks the text lines the publisher sends over one TCP
 * connection to a loopback listener. A daemon thread appends each received line to the shared
 * list, and await searches that list for a metric's first line. Each numeric leaf becomes a line
 * named by wf.metric.base plus its dotted JSON path, with the value written as a decimal; string
 * fields such as state or metricType give no line.
 */
package com.vmware.observability.wavefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.observability.network.BusRig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * WavefrontPublisher, started by the scheduler with the observabilitysettings wf.ip/wf.port of a
 * loopback listener that records the lines a metrics proxy would receive.
 */
public class WavefrontPublisherTest {
	private static final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void start() throws Exception {
		// Port 3401 is the wf.port setting below; the listener accepts a single connection, so all
		// lines must arrive over one socket.
		ServerSocket proxy = new ServerSocket(3401, 5, InetAddress.getByName("127.0.0.1"));
		Thread reader = new Thread(() -> {
			try (Socket socket = proxy.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.setDaemon(true);
		reader.start();
		BusRig rig = new BusRig();
		// sa.ip supplies both the source and the appliance tag, and wf.metric.base supplies the
		// obs prefix of every metric name.
		String[][] settings = { { "wf.ip", "127.0.0.1" }, { "wf.port", "3401" }, { "sa.ip", "appliance-1" }, { "wf.metric.base", "obs" } };
		for (String[] setting : settings) {
			rig.sql("INSERT INTO observabilitysettings VALUES(?, ?)", (Object[]) setting);
		}
		rig.start(BusRig.daemon("wf", "com.vmware.observability.wavefront.WavefrontPublisher", "stats", null, "[]"));
	}

	/** The line of the metric, with its tags sorted. */
	private static String await(String metric) throws InterruptedException {
		// Up to 100 passes 100 ms apart, about 10 s, before giving up with null.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			// Works on an array copy so the reader thread can keep appending meanwhile.
			for (String line : lines.toArray(new String[0])) {
				if (line.startsWith("\"" + metric + "\" ")) {
					String[] parts = line.split(" ");
					// The third field is a Unix timestamp in seconds; it must be within a minute
					// of now, and it is dropped from the result.
					assertTrue(Math.abs(Long.parseLong(parts[2]) - System.currentTimeMillis() / 1000) < 60);
					// Tags after source are sorted, so their order on the wire does not matter;
					// the TreeSet puts the quoted MetricName tag before appliance because upper
					// case sorts first.
					return parts[0] + " " + parts[1] + " " + parts[3] + " "
							+ String.join(" ", new TreeSet<>(Arrays.asList(parts).subList(4, parts.length)));
				}
			}
		}
		return null;
	}

	@Test
	public void sendsEachNumericLeaf() throws Exception {
		BusRig.post("stats", "{\"vpxd\": {\"metricType\": \"Cpu\", \"serviceName\": \"vpxd\", \"state\": \"up\","
				+ " \"cpu\": {\"user\": 3.5, \"sys\": 1}, \"disks\": [{\"reads\": 7}, {\"reads\": 9}]}}");
		String tags = " source=\"appliance-1\" \"MetricName\"=\"%s\" \"appliance\"=\"appliance-1\" \"level\"=\"service\""
				+ " \"metricType\"=\"Cpu\" \"pluginName\"=\"test\" \"serviceName\"=\"vpxd\"";
		assertEquals("\"obs.cpu.user\" 3.5" + String.format(tags, "user"), await("obs.cpu.user"));
		assertEquals("\"obs.cpu.sys\" 1.0" + String.format(tags, "sys"), await("obs.cpu.sys"));
		// Both array elements publish under the same name, with no index in it.
		assertEquals(2, lines.stream().filter(line -> line.startsWith("\"obs.disks.reads\" ")).count());
		assertTrue(lines.stream().noneMatch(line -> line.contains("\"obs.state\"") || line.contains("\"obs.metricType\"")));
	}

	@Test
	public void systemLevelHasNoServiceTags() throws Exception {
		// A top-level System key gives level system and no serviceName tag.
		BusRig.post("stats", "{\"System\": {\"metricType\": \"Memory\", \"free\": 12}}");
		assertEquals("\"obs.free\" 12.0 source=\"appliance-1\" \"MetricName\"=\"free\" \"appliance\"=\"appliance-1\" \"level\"=\"system\""
				+ " \"metricType\"=\"Memory\" \"pluginName\"=\"test\"", await("obs.free"));
	}
}
