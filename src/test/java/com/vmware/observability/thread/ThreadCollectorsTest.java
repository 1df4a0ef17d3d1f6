/*
 * Registers a JVM that this test spawns as the service "jvm" and runs the dispatcher with the five
 * per-thread collectors and StateCollectorPlugin. Each collector's topic is awaited until the main
 * thread's entry passes a check. Dispatch messages are then reposted so that a thread-state
 * message appears, and its per-state counts are checked against its thread list. Last, the metric
 * list file is moved away to check that two collectors then fail to start, and it is restored
 * afterwards.
 */
package com.vmware.observability.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.observability.common.SchedulerFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * The per-thread collectors of the default plugin file, fed by MonitorAndPidDispatcherPlugin, on
 * a JVM this test starts (its threads have names with spaces, such as "VM Thread").
 */
public class ThreadCollectorsTest {

	@Test
	public void collectEachThreadOfTheService() throws Exception {
		SchedulerFixture fixture = new SchedulerFixture();
		try {
			String tag = "obs-threads-" + ProcessHandle.current().pid();
			fixture.sql("DELETE FROM services");
			fixture.sql("INSERT INTO services(name, pathtobinary) VALUES ('jvm', ?)", tag);
			// The pid is kept as a string because thread entries are keyed by thread id strings.
			String pid = Long.toString(fixture.spawnJvm(tag).pid());
			// Gives the spawned JVM time to start its threads before the first dispatch.
			Thread.sleep(1000);
			fixture.plugin("MonitorAndPidDispatcherPlugin", "period", 1, "runlength", 1);
			// Builds ThreadMemoryCollectorPlugin, ThreadDiskCollectorPlugin and the others from
			// the shared prefix and suffix.
			for (String name : new String[] {"Memory", "Disk", "Proc", "Stack", "Cpu"})
				fixture.plugin("Thread" + name + "CollectorPlugin");
			fixture.plugin("StateCollectorPlugin").start();

			fixture.await("ThreadMemoryCollectorPlugin.collector", main(pid, t -> t.getAsJsonObject().get("resident").getAsLong() > 0), 10);
			fixture.await("ThreadDiskCollectorPlugin.collector", main(pid, t -> t.getAsJsonObject().has("rchar")), 5);
			fixture.await("ThreadProcCollectorPlugin.collector", main(pid, t -> t.getAsJsonObject().get("Tgid").getAsString().equals(pid)), 5);
			fixture.await("ThreadStackCollectorPlugin.collector", main(pid, t -> t.getAsString().contains("[<0>]")), 5);
			fixture.await("ThreadCpuCollectorPlugin.collector", main(pid, t -> t.getAsJsonObject().get("pid").getAsString().equals(pid))
					.and(m -> jvm(m).get("metricType").getAsString().equals("cpu")), 5);

			// StateCollectorPlugin looks at every THREAD_STATE_INTERVAL_TIME-th (20th) task message.
			fixture.repost("MonitorAndPidDispatcherPlugin.MetricCollectionTask", 20);
			JsonObject states = fixture.await("ThreadCpuCollectorPlugin.collector",
					m -> jvm(m).get("metricType").getAsString().equals("threads"), 10).getAsJsonObject().getAsJsonObject("jvm");
			assertTrue(states.getAsJsonArray("threads").size() > 5);
			int counted = 0;
			for (JsonElement thread : states.getAsJsonArray("threads"))
				assertTrue(thread.toString(), thread.getAsJsonObject().get("State").getAsString().matches("[RSDZTtWXxKPI]"));
			for (String state : states.getAsJsonObject("ThreadState").keySet())
				counted += states.getAsJsonObject("ThreadState").get(state).getAsInt();
			// The per-state counts must add up to the number of listed threads.
			assertEquals(states.getAsJsonArray("threads").size(), counted);
			fixture.await("ThreadCpuCollectorPlugin.ThreadStateTopic", m -> jvm(m).get("ThreadState").getAsJsonObject().size() == 11, 5);

			// Without the metric list that they read at start, these collectors report a failed start.
			Path list = Paths.get("/etc/vmware-observability/metriclist.json"), moved = Paths.get(list + ".moved");
			// The finally block moves the file back even when an assertion fails.
			Files.move(list, moved);
			try {
				assertFalse(new ThreadProcCollectorPlugin().onStart());
				assertFalse(new ThreadStackCollectorPlugin().onStart());
			} finally {
				Files.move(moved, list);
			}
		} finally {
			fixture.close();
		}
	}

	private static JsonObject jvm(JsonElement message) {
		return message.getAsJsonObject().getAsJsonObject("jvm");
	}

	/** Accepts a message whose main thread (thread id = pid) passes the check. */
	private static Predicate<JsonElement> main(String pid, Predicate<JsonElement> check) {
		// Under Linux, the main thread's id equals the process pid; more than five threads rules
		// out a JVM caught while still starting.
		return m -> jvm(m).getAsJsonObject("threads").size() > 5 && check.test(jvm(m).getAsJsonObject("threads").get(pid));
	}
}
