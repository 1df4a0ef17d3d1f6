/*
 * Registers every periodic system collector with a one-second period and opens two loopback
 * connections. Where cgroup v1 memory exists, it also puts a spawned process in a fresh cgroup and
 * registers it as a service. After start, it waits on each collector's topic for a message with a
 * plausible value. The finally block closes the fixture, then removes the cgroup directories that
 * this test made.
 */
package com.vmware.observability.system;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * The system collectors of the default plugin file, PortMetricsCollectorPlugin on a connection
 * to 127.0.0.1:3190 (a port of the ports.json stand-in) and one to 8022, and, where the cgroup v1
 * memory hierarchy is mounted, CgroupMemoryCollectorPlugin on a cgroup this test makes for a process it starts.
 */
public class SystemCollectorsTest {
	private static final String[] gsPeriodic = {"CpuStatCollectorPlugin", "CpuInfoCollectorPlugin", "loadAvgCollectorPlugin",
			"uptimeCollectorPlugin", "MemoryStatCollectorPlugin", "VirtualMemoryStatCollectorPlugin", "SocketStatCollectorPlugin",
			"SocketStat6CollectorPlugin", "NetworkStatisticCollectorPlugin", "NetworkDeviceStatCollectorPlugin",
			"DiskCollectorSystemPlugin", "FileSystemMonitor", "PortMetricsCollectorPlugin"};

	@Test
	public void collectTheMachine() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		// The test pid in the directory name keeps concurrent runs apart.
		File cgroup = new File("/sys/fs/cgroup/memory/system.slice/obs-test-" + ProcessHandle.current().pid() + ".service");
		// A memory.usage_in_bytes file at the memory root marks the v1 hierarchy.
		boolean cgroupV1 = new File("/sys/fs/cgroup/memory/memory.usage_in_bytes").exists();
		// Recorded before mkdirs, so that the finally block removes system.slice only when this
		// test created it.
		boolean madeSlice = !cgroup.getParentFile().exists();
		// 8022 holds "22" but is not port 22 (ssh in ports.json).
		try (ServerSocket server = new ServerSocket(3190, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), 3190);
				ServerSocket server8022 = new ServerSocket(8022, 1, InetAddress.getLoopbackAddress());
				Socket client8022 = new Socket(InetAddress.getLoopbackAddress(), 8022)) {
			fixture.sql("DELETE FROM services");
			for (String name : gsPeriodic)
				fixture.plugin(name, "period", 1, "runlength", 1);
			if (cgroupV1) {
				cgroup.mkdirs();
				// The shell writes its own pid ($$) into cgroup.procs; exec then keeps that pid
				// for sleep, so sleep stays in the cgroup.
				fixture.spawn("bash", "-c", "echo $$ > " + cgroup + "/cgroup.procs && exec sleep 600");
				// This service is found through its cgroupName, not through a process name.
				fixture.sql("INSERT INTO services(name, pathtobinary, state, cgroupName) VALUES ('cg', 'obs-none', 'running', ?)", cgroup.getName());
				fixture.plugin("CgroupMemoryCollectorPlugin");
			}
			fixture.start();

			fixture.await("CpuStatCollectorPlugin.system", m -> system(m).has("cpuUsage") && system(m).get("idle").getAsLong() > 0, 10);
			// nproc must equal the processor count that the JVM sees.
			fixture.await("CpuInfoCollectorPlugin.collector", value("nproc", Runtime.getRuntime().availableProcessors()), 5);
			fixture.await("loadAvgCollectorPlugin.collector", positive("total"), 5);
			fixture.await("uptimeCollectorPlugin.collector", positive("uptime"), 5);
			fixture.await("MemoryStatCollectorPlugin.collector", positive("MemTotal"), 5);
			fixture.await("VirtualMemoryStatCollectorPlugin.collector", positive("pgfault"), 5);
			fixture.await("SocketStatCollectorPlugin.collector", positive("TCP.inuse"), 5);
			fixture.await("SocketStat6CollectorPlugin.collector", m -> system(m).has("TCP6.inuse"), 5);
			fixture.await("NetworkStatisticCollectorPlugin.collector", positive("InReceives"), 5);
			fixture.await("NetworkDeviceStatCollectorPlugin.collector", positive("lo.Receive.bytes"), 5);
			fixture.await("FileSystemMonitor.filesystem", m -> system(m).getAsJsonObject("/").get("totalSpace").getAsLong() > 0, 5);
			// Only disks with major number 8 or 254 are read.
			if (Files.readString(Paths.get("/proc/self/mountinfo")).matches("(?s).* (8|254):\\d+ / / .*"))
				fixture.await("DiskCollectorSystemPlugin.disksystem", m -> system(m).getAsJsonObject("/").get("readcompleted").getAsLong() > 0, 5);
			// The kernel completes both loopback handshakes without accept, so both ends of 3190
			// show as established (at least 2). The ssh counts must equal netstat's, so that 8022
			// is not counted as 22.
			fixture.await("PortMetricsCollectorPlugin.collector", positive("PortStat.listen.vmware-observability-jmx.3190")
					.and(m -> system(m).get("PortStat.established.vmware-observability-jmx.3190").getAsInt() >= 2)
					.and(value("PortStat.established.ssh.22", netstat("-ntu", "ESTABLISHED", ":22")))
					.and(value("PortStat.listen.ssh.22", netstat("-ntua", "LISTEN", ":22"))), 10);
			if (cgroupV1)
				fixture.await("CgroupMemoryCollectorPlugin.cgroupCollector", m -> m.getAsJsonObject().getAsJsonObject(cgroup.getName())
						.get("memory.limit_in_bytes").getAsLong() > 0, 5);
		} finally {
			fixture.close();
			// The cgroup directory is deleted only after the fixture is closed.
			cgroup.delete();
			if (madeSlice)
				cgroup.getParentFile().delete();
		}
	}

	private static JsonObject system(JsonElement message) {
		return message.getAsJsonObject().getAsJsonObject("system");
	}

	private static Predicate<JsonElement> positive(String key) {
		// The key must be present; a missing key fails the check rather than throwing.
		return m -> system(m).has(key) && system(m).get(key).getAsDouble() > 0;
	}

	/** The lines of netstat with these flags in the state whose local or foreign address ends with the port. */
	private static long netstat(String flags, String state, String port) throws Exception {
		Process netstat = new ProcessBuilder("netstat", flags).start();
		return new String(netstat.getInputStream().readAllBytes()).lines().map(line -> line.trim().split("\\s+"))
				.filter(f -> f.length > 5 && f[5].equals(state) && (f[3].endsWith(port) || f[4].endsWith(port))).count();
	}

	private static Predicate<JsonElement> value(String key, long value) {
		// A missing key makes get return null, so the predicate throws instead of returning false.
		return m -> system(m).get(key).getAsLong() == value;
	}
}
