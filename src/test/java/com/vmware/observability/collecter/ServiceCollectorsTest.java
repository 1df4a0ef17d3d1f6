/*
 * Registers three services: a JVM tagged by name with remote JMX on 3101, a bash process holding
 * two connections to port 5432, and kthreadd. It starts the dispatcher and nine collectors and
 * waits for one expected sample from each. It then switches some metrics off in the metrics table.
 * It checks that size leaves memory messages, that a limit change is published without
 * Max_processes, and that no stack message comes. Finally it switches the metrics back on and
 * waits for them to return. The fixture is closed in finally.
 */
package com.vmware.observability.collecter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;

import java.net.Socket;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * The per-service collectors of the default plugin file, fed by MonitorAndPidDispatcherPlugin, on
 * a JVM this test starts with remote JMX on 127.0.0.1:3101.
 */
public class ServiceCollectorsTest {

	@Test
	public void collectTheServiceFromProcAndJmx() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			String tag = "obs-jvm-" + ProcessHandle.current().pid();
			fixture.sql("DELETE FROM services");
			fixture.sql("INSERT INTO services(name, pathtobinary, jmxPort) VALUES ('jvm', ?, 3101)", tag);
			// A process holding two connections to the local PostgreSQL port, and kthreadd (pid 2).
			fixture.sql("INSERT INTO services(name, pathtobinary) VALUES ('db', ?), ('kthreadd', 'kthreadd')", "obs-db-" + tag);
			fixture.spawn("bash", "-c", "exec 3<>/dev/tcp/127.0.0.1/5432 4<>/dev/tcp/127.0.0.1/5432; read", "obs-db-" + tag);
			// The RMI port is set equal to the JMX port, so one known port, 3101, serves both.
			// Authentication and SSL are off, and host binding is limited to 127.0.0.1.
			String pid = Long.toString(fixture.spawnJvm(tag, "-Dcom.sun.management.jmxremote.port=3101",
					"-Dcom.sun.management.jmxremote.rmi.port=3101", "-Dcom.sun.management.jmxremote.host=127.0.0.1",
					"-Djava.rmi.server.hostname=127.0.0.1", "-Dcom.sun.management.jmxremote.authenticate=false",
					"-Dcom.sun.management.jmxremote.ssl=false").pid());
			// Polls up to 50 times, 200 ms apart, which is about 10 seconds, until port 3101
			// accepts a connection.
			for (int i = 0; i < 50 && !listening(3101); i++)
				Thread.sleep(200);
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1);
			// Each name gets CollectorPlugin appended, so Cpu becomes CpuCollectorPlugin.
			for (String name : new String[] {"Cpu", "Mem", "Proc", "Stack", "Limit", "Disk", "Network", "DBMetrics", "Jvm"})
				fixture.plugin(name + "CollectorPlugin");
			fixture.start();

			// Predicates are joined with and, so both must hold on the same message.
			fixture.await("CpuCollectorPlugin.collector", has("pid", pid).and(positive("num_threads")), 10);
			fixture.await("MemoryCollectorPlugin.collector", positive("resident").and(has("metricType", "ram")), 5);
			fixture.await("ProcCollectorPlugin.collector", has("State", "S").and(has("processState", "1")), 5);
			fixture.await("StackCollectorPlugin.collector", m -> svc(m) != null && svc(m).get("stackTrace").getAsString().contains("[<0>]"), 5);
			fixture.await("LimitCollectorPlugin.limit", positive("Max_open_files"), 5);
			fixture.await("DiskCollectorPlugin.collector", positive("openFds").and(positive("rchar")), 5);
			fixture.await("NetworkCollectorPlugin.network", positive("tcpListen"), 5);
			// The jvm service should count 0 database connections, db should count the 2 that bash
			// opened, and kthreadd 0.
			fixture.await("DBMetricsCollectorPlugin.collector", has("dbConCnt", "0"), 10);
			fixture.await("DBMetricsCollectorPlugin.collector", has("db", "dbConCnt", "2"), 10);
			fixture.await("DBMetricsCollectorPlugin.collector", has("kthreadd", "dbConCnt", "0"), 10);
			fixture.await("JVMCollectorPlugin.collector",
					m -> svc(m).getAsJsonObject("jvmThreading").get("ThreadCount").getAsInt() > 1, 10);

			// A metric switched off in the metrics table leaves the published data at the helper's next refresh.
			String switchedOff = "(source = 'ram' AND name = 'size') OR (source = 'limits' AND name = 'Max_processes') OR source = 'stack'";
			// Switches off ram size, limits Max_processes and every stack metric, and touches
			// updatedon in the same statement.
			fixture.sql("UPDATE metrics SET status = 0, updatedon = CURRENT_TIMESTAMP WHERE " + switchedOff);
			// Drops the messages seen so far, so the next await matches only messages published
			// after the switch-off.
			fixture.clear();
			fixture.await("MemoryCollectorPlugin.collector", positive("resident").and(m -> !svc(m).has("size")), 10);
			// A limit message holds its own service's enabled limits only, and is sent when one changes.
			Thread.sleep(6000);
			// Clearing after the six-second wait means the next limit message is one sent after
			// prlimit changes the limit.
			fixture.clear();
			// Sets the JVM's open-file limit to 1000, and the command must exit with 0.
			assertTrue(new ProcessBuilder("prlimit", "--pid", pid, "--nofile=1000").start().waitFor() == 0);
			fixture.await("LimitCollectorPlugin.limit", has("Max_open_files", "1000").and(m -> !svc(m).has("Max_processes")), 10);
			// With every stack metric off, no stack message should have arrived since the clear.
			assertFalse(fixture.seen("StackCollectorPlugin.collector"));
			// Switched back on, both come back.
			fixture.sql("UPDATE metrics SET status = 1, updatedon = CURRENT_TIMESTAMP WHERE " + switchedOff);
			// Longer waits, because the switched-on metrics must be picked up again before they
			// are published.
			fixture.await("LimitCollectorPlugin.limit", positive("Max_processes"), 15);
			fixture.await("StackCollectorPlugin.collector", m -> svc(m) != null, 15);
		} finally {
			fixture.close();
		}
	}

	/**
	 * Returns true only if a connection to the port succeeds, and closes that connection at once.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Gives the message's jvm object, or null when the message has none.
	 */
	private static JsonObject svc(JsonElement message) {
		return message.getAsJsonObject().getAsJsonObject("jvm");
	}

	private static Predicate<JsonElement> has(String key, String value) {
		return has("jvm", key, value);
	}

	/**
	 * Holds only when the message has the service, the service has the key, and the key's string
	 * value equals value.
	 */
	private static Predicate<JsonElement> has(String service, String key, String value) {
		return m -> m.getAsJsonObject().has(service) && m.getAsJsonObject().getAsJsonObject(service).has(key)
				&& m.getAsJsonObject().getAsJsonObject(service).get(key).getAsString().equals(value);
	}

	/**
	 * Holds only when the jvm object exists and the key's value, read as a long, is above 0.
	 */
	private static Predicate<JsonElement> positive(String key) {
		return m -> svc(m) != null && svc(m).has(key) && svc(m).get(key).getAsLong() > 0;
	}
}
