package com.vmware.observability.observer;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;
import com.vmware.stellar.db.Sqlite;

import java.util.function.Predicate;

import org.junit.Test;

/**
 * Observer on the memory and CPU collectors' data about a service this test starts: a memory rule
 * that the service passes (UNHEALTHY) and a CPU rule that it stays under (HEALTHY), beside a broken
 * system rule on the memory topic.
 */
public class ObserverTest {

	@Test
	public void judgesTheServiceOverAKnowledgeWindow() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			String tag = "obs-observed-" + ProcessHandle.current().pid();
			fixture.sql("DELETE FROM services");
			fixture.sql("INSERT INTO services(name, pathtobinary) VALUES ('svc', ?)", tag);
			fixture.sql("DELETE FROM serviceLimit");
			fixture.sql("INSERT INTO serviceLimit VALUES (1, 'svc', 0.01, 0, 100), (2, 'svc', 50, 40, 100)");
			fixture.sql("UPDATE metricDetails SET knowledgeWindowSize = 2");
			// A system rule on the same topic whose knowledge factory does not exist is left out.
			fixture.sql("INSERT INTO systemMetricDetails(metricId, metricName, sourceTopic, knowledgeWindowSize, knowledgeFunction, maxVal, "
					+ "threshold, cutoff) VALUES (9, 'badFactory', 'MemoryCollectorPlugin.collector', 2, 'noSuchFactory', 100, 90, 80)");
			fixture.spawn("bash", "-c", "exec -a " + tag + " sleep 600");
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("MemCollectorPlugin")
					.plugin("CpuCollectorPlugin").plugin("Observer").start();

			fixture.await("observer_plugin.ResourceUsage", svc("serviceMemUsage", m -> m.get("usage").getAsDouble() > 0
					&& m.get("threshold").getAsDouble() == 0.01), 10);
			fixture.await("observer_plugin.observer", svc("serviceMemUsage", m -> m.get("health").getAsString().equals("2")), 10);
			fixture.await("observer_plugin.observer", svc("serviceCpuUsage", m -> m.get("health").getAsString().equals("0")), 5);
			assertEquals("1", Sqlite.getInstance().getValue(fixture.msDb, "observervalues", "metricvalue > 0", "metricname", "serviceMemUsage"));
		} finally {
			fixture.close();
		}
	}

	private static Predicate<JsonElement> svc(String observerId, Predicate<JsonObject> check) {
		return m -> m.getAsJsonObject().has("svc") && m.getAsJsonObject().getAsJsonObject("svc").get("observerId").getAsString()
				.equals(observerId) && check.test(m.getAsJsonObject().getAsJsonObject("svc"));
	}
}
