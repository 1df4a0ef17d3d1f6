package com.vmware.observability.observer;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.vmware.observability.common.SchedulerFixture;
import com.vmware.stellar.db.Sqlite;

import java.util.function.Predicate;

import org.junit.Test;

/**
 * The three plugins that ask for a restart, each on a service this test starts: one over its
 * servicelimits memory threshold, one that the test ends, and one whose process becomes a zombie.
 */
public class RestartRequestsTest {

	@Test
	public void requestRestartsOfSickServices() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			String tag = "obs-sick-" + ProcessHandle.current().pid() + "-";
			fixture.sql("DELETE FROM services");
			for (String name : new String[] {"mem", "gone", "zombie"})
				fixture.sql("INSERT INTO services(name, pathtobinary) VALUES (?, ?)", name, tag + name);
			fixture.sql("INSERT INTO servicelimits VALUES ('mem', 0.01)");
			fixture.sql("UPDATE observabilitysettings SET value = '0' WHERE name = 'system.warmup.time.secs'");
			fixture.sql("UPDATE observabilitysettings SET value = '2' WHERE name = 'knowledge.window.secs'");
			fixture.spawn("bash", "-c", "exec -a " + tag + "mem sleep 600");
			Process gone = fixture.spawn("bash", "-c", "exec -a " + tag + "gone sleep 600");
			// The child ends after 3 s and stays a zombie: its parent never waits for it.
			fixture.spawn("bash", "-c", "(exec -a " + tag + "zombie sleep 3) & exec sleep 600");
			Thread.sleep(300);
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("MemCollectorPlugin")
					.plugin("ProcCollectorPlugin").plugin("LimitsViolation").plugin("ServiceUptimeMonitor")
					.plugin("ProcessThreadStateMonitor").start();

			fixture.await("LimitsViolation.observer", restart("mem", 100), 10);
			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask", m -> m.toString().contains("\"gone\""), 5);
			gone.destroyForcibly().waitFor();
			fixture.await("ServiceUptimeMonitor.observer", restart("gone", 100), 10);
			fixture.await("ProcessThreadStateMonitor.observer", restart("zombie", 100), 10);
			assertEquals("gone zombie", Sqlite.getInstance().query(fixture.msDb, "SELECT group_concat(servicename, ' ') FROM "
					+ "(SELECT servicename FROM observervalues WHERE metricname = 'health' AND metricvalue = 0 ORDER BY servicename)")
					.next().get(0));
		} finally {
			fixture.close();
		}
	}

	/** A restart request as Constants.gsRestartMessage describes it. */
	private static Predicate<JsonElement> restart(String service, int factor) {
		return m -> m.toString().equals(String.format("{\"%s\":{\"serviceName\":\"%s\",\"pid\":\"-1\",\"status\":0,\"factor\":%d,"
				+ "\"metricType\":\"Health\",\"action\":1}}", service, service, factor));
	}
}
