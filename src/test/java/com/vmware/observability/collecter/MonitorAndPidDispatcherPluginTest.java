/*
 * Starts a sleep process whose name carries a tag and registers it as service svc, along with a
 * disabled service off. It then runs the dispatcher, status and state-publisher plugins. After the
 * expected pid list, status summary and published states arrive, the test kills the process. It
 * then waits for the empty pid list, the running-to-stopped change and the stopped state in the
 * services table. The fixture is closed in finally, even on failure.
 */
package com.vmware.observability.collecter;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.vmware.observability.common.SchedulerFixture;
import com.vmware.stellar.db.Sqlite;

import org.junit.Test;

/**
 * Service discovery and status: MonitorAndPidDispatcherPlugin, ServiceStatusPlugin and
 * ServiceStatePublisher from the default plugin file, on a service this test starts and ends.
 */
public class MonitorAndPidDispatcherPluginTest {

	@Test
	public void findsTheServiceAndFollowsItsState() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			// Putting this JVM's pid in the tag keeps the process name distinct from other
			// processes on the host.
			String tag = "obs-svc-" + ProcessHandle.current().pid();
			fixture.sql("DELETE FROM services");
			// svc is found through its pathtobinary tag. off points at a name that no process is
			// started under.
			fixture.sql("INSERT INTO services(name, pathtobinary) VALUES ('svc', ?), ('off', 'obs-off')", tag);
			// Status 0 puts off under unmonitored in the status summary.
			fixture.sql("UPDATE services SET status = 0 WHERE name = 'off'");
			// exec -a replaces argv[0] with the tag, so the tag appears in the sleep process's
			// command line.
			Process service = fixture.spawn("bash", "-c", "exec -a " + tag + " sleep 600");
			// A period and runlength of 1 make the dispatcher rediscover services about every
			// second.
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("ServiceStatusPlugin")
					.plugin("ServiceStatePublisher").start();
			String pid = Long.toString(service.pid());

			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask",
					m -> m.toString().equals("[{\"pid\":\"" + pid + "\",\"serviceName\":\"svc\"}]"), 10);
			fixture.await("MonitorAndPidDispatcherPlugin.ServiceStatus", m -> m.toString()
					.equals("{\"totalService\":1,\"stopped\":[],\"running\":[\"svc\"],\"unmonitored\":[\"off\"]}"), 10);
			// As this test expects, the published state is 0 for a running service, -2 for an
			// unmonitored one and -1 once stopped.
			fixture.await("ServiceStatePublisher.ServiceState", m -> state(m).equals("svc 0"), 5);
			fixture.await("ServiceStatePublisher.ServiceState", m -> state(m).equals("off -2"), 5);
			// Leaves time for the running state to be written to the services table before it is
			// read.
			Thread.sleep(500);
			assertEquals("running", Sqlite.getInstance().getValue(fixture.msDb, "services", "state", "name", "svc"));

			// waitFor makes sure the process has ended before the test waits for the plugins to
			// notice.
			service.destroyForcibly().waitFor();
			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask", m -> m.toString().equals("[]"), 5);
			JsonElement change = fixture.await("ServiceStatusPlugin.ServiceStateChange", m -> true, 10);
			assertEquals("running stopped", change.getAsJsonObject().getAsJsonObject("svc").get("oldstate").getAsString() + " "
					+ change.getAsJsonObject().getAsJsonObject("svc").get("newstate").getAsString());
			fixture.await("ServiceStatePublisher.ServiceState", m -> state(m).equals("svc -1"), 5);
			assertEquals("stopped", Sqlite.getInstance().getValue(fixture.msDb, "services", "state", "name", "svc"));
		} finally {
			fixture.close();
		}
	}

	private static String state(JsonElement message) {
		return message.getAsJsonObject().getAsJsonObject("ServiceState").get("serviceName").getAsString() + " "
				+ message.getAsJsonObject().getAsJsonObject("ServiceState").get("state").getAsString();
	}
}
