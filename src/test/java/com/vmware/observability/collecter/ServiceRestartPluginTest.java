package com.vmware.observability.collecter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;
import com.vmware.stellar.db.Sqlite;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ServiceRestartPlugin restarting a service that this test starts and ends, on the request of
 * ServiceUptimeMonitor; ignoring a repeated request while the restart is in progress, and
 * confirming the restart when the next request arrives; killing a service that does not come back
 * within its heal timeout.
 */
public class ServiceRestartPluginTest {

	@Test
	public void restartsAGoneServiceAndIgnoresRepeatedRequests() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		File pidFile = new File(fixture.moDir, "restarted.pid");
		try {
			String tag = "obs-restart-" + ProcessHandle.current().pid();
			// The restart takes 2 s; the service is found again only after it.
			Files.writeString(new File(fixture.moDir, "start.sh").toPath(), "sleep 2; (exec -a " + tag
					+ " sleep 600) </dev/null >/dev/null 2>&1 & echo $! > " + pidFile + ".tmp && mv " + pidFile + ".tmp " + pidFile);
			Files.writeString(new File(fixture.moDir, "status.sh").toPath(), "pgrep -f " + tag + " >/dev/null && echo running || echo stopped");
			fixture.sql("DELETE FROM services");
			fixture.sql("INSERT INTO services(name, pathtobinary, restartcmd, statuscmd, successstatus, failurestatus) VALUES "
					+ "('svc', ?, ?, ?, 'running', 'stopped'), ('other', 'obs-none', 'true', 'echo stopped', 'running', 'stopped')", tag, "bash " + fixture.moDir + "/start.sh", "bash " + fixture.moDir + "/status.sh");
			fixture.sql("UPDATE observabilitysettings SET value = '0' WHERE name = 'system.warmup.time.secs'");
			Process service = fixture.spawn("bash", "-c", "exec -a " + tag + " sleep 600");
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1).plugin("ServiceUptimeMonitor")
					.plugin("ServiceRestartPlugin").start();

			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask", m -> m.toString().contains("\"svc\""), 5);
			service.destroyForcibly().waitFor();
			for (int i = 0; i < 100 && Sqlite.getInstance().getValue(fixture.msDb, "servicehistory", "status", "name", "svc") == null; i++)
				Thread.sleep(100);
			// A request while the restart runs is ignored.
			String request = "{\"svc\":{\"serviceName\":\"svc\",\"pid\":\"-1\",\"status\":0,\"factor\":100,\"metricType\":\"Health\",\"action\":1}}";
			fixture.post("LimitsViolation", "observer", request);
			for (int i = 0; i < 100 && !pidFile.exists(); i++)
				Thread.sleep(100);
			String restarted = Files.readString(pidFile.toPath()).trim();
			fixture.await("MonitorAndPidDispatcherPlugin.MetricCollectionTask", m -> m.toString().contains(restarted), 15);
			// The restart is confirmed when the next request arrives (here for another service), not before.
			Thread.sleep(1000);
			assertFalse(fixture.seen("ServiceRestartPlugin.systemHealth"));
			fixture.post("LimitsViolation", "observer", request.replace("svc", "other"));
			JsonObject result = fixture.await("ServiceRestartPlugin.systemHealth", m -> true, 5).getAsJsonObject().getAsJsonObject("autoheal");
			assertEquals("svc restart 2", result.get("serviceName").getAsString() + " " + result.get("metricType").getAsString() + " "
					+ result.get("status").getAsString());
			assertEquals("1 2", Sqlite.getInstance().query(fixture.msDb,
					"SELECT count(*), max(status) FROM servicehistory WHERE name = 'svc'").next().stream().reduce((a, b) -> a + " " + b).get());

			// A service still not back after its heal timeout (1 s) is killed.
			fixture.sql("INSERT INTO services(name, pathtobinary, restartcmd, statuscmd, successstatus, failurestatus, healtimeout) "
					+ "VALUES ('hung', 'obs-none', 'true', 'echo stopped', 'running', 'stopped', '1')");
			Process hung = fixture.spawn("sleep", "600");
			String hungRequest = request.replace("svc", "hung").replace("\"-1\"", "\"" + hung.pid() + "\"");
			fixture.post("LimitsViolation", "observer", hungRequest);
			for (int i = 0; i < 50 && Sqlite.getInstance().getValue(fixture.msDb, "servicehistory", "status", "name", "hung") == null; i++)
				Thread.sleep(100);
			Thread.sleep(2500);
			fixture.post("LimitsViolation", "observer", hungRequest);
			fixture.await("ServiceRestartPlugin.systemHealth", m -> m.toString().contains("\"hung\"") && m.toString().contains("\"status\":\"3\""), 5);
			// kill -9: 128 + 9
			hung.waitFor(5, TimeUnit.SECONDS);
			assertEquals(137, hung.exitValue());
		} finally {
			if (pidFile.exists())
				ProcessHandle.of(Long.parseLong(Files.readString(pidFile.toPath()).trim())).ifPresent(ProcessHandle::destroyForcibly);
			fixture.close();
		}
	}
}
