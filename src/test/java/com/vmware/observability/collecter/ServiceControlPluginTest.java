package com.vmware.observability.collecter;

import static org.junit.Assert.assertEquals;

import com.vmware.observability.common.SchedulerFixture;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * ServiceControlPlugin starting, stopping and restarting a service of the appliance's service
 * manager (its stand-in in stubs/), on observer_plugin.remediation requests; a second request
 * within the timeWindow of observability.properties is ignored.
 */
public class ServiceControlPluginTest {
	private static final String gsService = "vmware-perfcharts";

	@Test
	public void startsStopsAndRestartsTheService() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			serviceControl("--stop");
			fixture.sql("DELETE FROM services");
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("ServiceControlPlugin").start();

			request(fixture, 0, "START", "Running");
			request(fixture, 1, null, "Running");
			Thread.sleep(3000);
			request(fixture, 1, "STOP", "Stopped");
			Thread.sleep(3000);
			request(fixture, 2, "RESTART", "Running");
			try (ResultSet row = new com.vmware.stellar.db.SqliteConnector("/storage/db/serviceControlPlugin.db")
					.query("SELECT _op, _opStatus FROM SERVICECONTROL_PLUGIN_DATA WHERE _servicename = ?", gsService)) {
				row.next();
				assertEquals("RESTART Success", row.getString(1) + " " + row.getString(2));
			}
		} finally {
			serviceControl("--stop");
			fixture.close();
		}
	}

	/** Asks for operation op (a State ordinal) and waits for its result, or for 2 s when none is expected. */
	private static void request(SchedulerFixture fixture, int op, String result, String status) throws Exception {
		fixture.clear();
		fixture.post("observer_plugin", "remediation", "{\"" + gsService + "\":{\"op\":" + op + "}}");
		if (result == null)
			Thread.sleep(2000);
		else
			fixture.await("ServiceControlPlugin.remediation", m -> (m.getAsJsonObject().getAsJsonObject(gsService).get("op").getAsString()
					+ m.getAsJsonObject().getAsJsonObject(gsService).get("opresult").getAsString()).equals(result + "Success"), 10);
		assertEquals(status, serviceControl("--status"));
	}

	private static String serviceControl(String op) throws Exception {
		Process process = new ProcessBuilder("service-control", op, gsService).start();
		process.waitFor();
		return new String(process.getInputStream().readAllBytes()).trim();
	}
}
