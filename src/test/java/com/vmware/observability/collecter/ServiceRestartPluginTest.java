package com.vmware.observability.collecter;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;
import com.vmware.stellar.db.Sqlite;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * ServiceRestartPlugin restarting a service that this test starts and ends, on the request of
 * ServiceUptimeMonitor; and ignoring a repeated request while a restart is in progress.
 */
public class ServiceRestartPluginTest {

	@Test
	public void restartsAGoneServiceAndIgnoresRepeatedRequests() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		File pidFile = new File(fixture.moDir, "restarted.pid");
		try {
			String tag = "obs-restart-" + ProcessHandle.current().pid();
			Files.writeString(new File(fixture.moDir, "start.sh").toPath(),
					"(exec -a " + tag + " sleep 600) </dev/null >/dev/null 2>&1 & echo $! > " + pidFile);
			Files.writeString(new File(fixture.moDir, "status.sh").toPath(), "pgrep -f " + tag + " >/dev/null && echo running || echo stopped");
			fixture.sql("DELETE FROM services");
			fixture.sql("INSERT INTO services(name, pathtobinary, restartcmd, statuscmd, successstatus, failurestatus) VALUES "
					+ "('svc', ?, ?, ?, 'running', 'stopped'), ('stuck', 'obs-none', 'true', 'echo stopped', 'running', 'stopped')",
					tag, "bash " + fixture.moDir + "/start.sh", "bash " + fixture.moDir + "/status.sh");
			fixture.sql("UPDATE observabilitysettings SET value = '0' WHERE name = 'system.warmup.time.secs'");
			Process service = fixture.spawn("bash", "-c", "exec -a " + tag + " sleep 600");
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("ServiceUptimeMonitor")
					.plugin("ServiceRestartPlugin").start();

			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask", m -> m.toString().contains("\"svc\""), 5);
			service.destroyForcibly().waitFor();
			JsonObject result = fixture.await("ServiceRestartPlugin.systemHealth", m -> true, 15).getAsJsonObject().getAsJsonObject("autoheal");
			assertEquals("svc restart 2", result.get("serviceName").getAsString() + " " + result.get("metricType").getAsString() + " "
					+ result.get("status").getAsString());
			assertEquals("2", Sqlite.getInstance().getValue(fixture.msDb, "servicehistory", "status", "name", "svc"));
			String restarted = Files.readString(pidFile.toPath()).trim();
			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask", m -> m.toString().contains(restarted), 5);

			String request = "{\"stuck\":{\"serviceName\":\"stuck\",\"pid\":\"-1\",\"status\":0,\"factor\":100,\"metricType\":\"Health\",\"action\":1}}";
			fixture.post("LimitsViolation", "observer", request);
			Thread.sleep(1500);
			fixture.post("LimitsViolation", "observer", request);
			Thread.sleep(1500);
			assertEquals("1 1", Sqlite.getInstance().query(fixture.msDb,
					"SELECT count(*), max(status) FROM servicehistory WHERE name = 'stuck'").next().stream().reduce((a, b) -> a + " " + b).get());
		} finally {
			if (pidFile.exists())
				ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).ifPresent(ProcessHandle::destroyForcibly);
			fixture.close();
		}
	}
}
