/*
 * Registers a process that this test starts as the service "vmware-observability" and runs the
 * dispatcher, the cpu, memory and disk collectors and HealthCalculator together. It then waits for
 * the health message on observer_plugin.observer and checks its pid and its zero health values.
 * Last, it reads the memory and CPU limits that were written to the observer database.
 */
package com.vmware.observability.observer;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * HealthCalculator on the ram, cpu and disk collectors' data about a service this test starts,
 * named "vmware-observability" as in the services.json and service-layout.mfx stand-ins.
 */
public class HealthCalculatorTest {

	@Test
	public void postsTheServiceHealth() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			String tag = "obs-health-" + ProcessHandle.current().pid();
			fixture.sql("DELETE FROM services");
			fixture.sql("INSERT INTO services(name, pathtobinary) VALUES ('vmware-observability', ?)", tag);
			long pid = fixture.spawn("bash", "-c", "exec -a " + tag + " sleep 600").pid();
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("CpuCollectorPlugin")
					.plugin("MemCollectorPlugin").plugin("DiskCollectorPlugin").plugin("HealthCalculator").start();

			// Messages that lack the service, or whose disk health is not yet 0, are skipped until
			// the bound runs out.
			JsonObject health = fixture.await("observer_plugin.observer", m -> m.getAsJsonObject().has("vmware-observability")
					&& m.getAsJsonObject().getAsJsonObject("vmware-observability").get("serviceDiskHealth").getAsInt() == 0, 15)
					.getAsJsonObject().getAsJsonObject("vmware-observability");
			assertEquals(pid, health.get("pid").getAsLong());
			assertEquals("health 0 0", health.get("metricType").getAsString() + " " + health.get("serviceRamHealth").getAsInt()
					+ " " + health.get("serviceCpuHealth").getAsInt());
			// The first line of /proc/meminfo is MemTotal; stripping non-digits from "MemTotal:
			// 16384000 kB" leaves 16384000.
			long memTotalKb = Long.parseLong(Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", ""));
			try (ResultSet limits = new com.vmware.stellar.db.SqliteConnector("/storage/db/observer.db").query(
					"SELECT _currentMemoryLimit, _currentCPULimit FROM OBSERVER_LIMIT WHERE _servicename = 'vmware-observability'")) {
				// next() must move onto the first row before getLong can read it.
				limits.next();
				// Integer division gives, for example, 16384000 / 1024 / 8 = 2000 as the memory
				// limit, with 1024 as the CPU limit.
				assertEquals(memTotalKb / 1024 / 8 + " 1024", limits.getLong(1) + " " + limits.getLong(2));
			}
		} finally {
			fixture.close();
		}
	}
}
