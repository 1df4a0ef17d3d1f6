package com.vmware.stellar.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interval and offload rules of PeriodicExecutor, on plugins loaded by the PluginManager.
 */
public class PeriodicExecutorTest {
	private static PluginInstance moSlow;
	private static PluginInstance moUnlimited;

	public static class TimedPeriodic extends Periodic {
		public static volatile long mlRunMillis = 0;

		public boolean onStart() { return true; }
		public void onStop() {}
		public void deflate() {}
		public void register() {}
		public void unregister() {}
		public void cleanup() {}

		public void execute() throws Exception {
			Thread.sleep(mlRunMillis);
		}
	}

	@BeforeClass
	public static void load() throws Exception {
		File plugins = File.createTempFile("plugins", ".json");
		String entry = "\"%s\":{\"type\":\"periodic\",\"class\":\"" + TimedPeriodic.class.getName()
				+ "\",\"fingerPrint\":\"1\",\"period\":1,\"runlength\":1,\"iterations\":%d}";
		Files.write(plugins.toPath(), ("{" + String.format(entry, "slow", 3) + "," + String.format(entry, "unlimited", 0) + "}").getBytes());
		PluginManager.setPluginJsonFilePath(plugins.getPath());
		for (PluginInstance pi : PluginManager.getInstance().getIntervalTypeList()) {
			if (pi.getPluginName().equals("slow"))
				moSlow = pi;
			else
				moUnlimited = pi;
		}
	}

	@Test
	public void projectedIntervalFollowsRunsLongerThanTheRunlength() {
		PeriodicExecutor executor = new PeriodicExecutor(moSlow);
		assertEquals(1, executor.getProjectedIntervalTime());
		TimedPeriodic.mlRunMillis = 1200;
		executor.run();
		assertEquals(2, executor.getProjectedIntervalTime());
		assertFalse(executor.isTaskInProgress());
		TimedPeriodic.mlRunMillis = 0;
		executor.run();
		assertEquals(1, executor.getProjectedIntervalTime());
	}

	@Test
	public void offloadOnceTheIterationsAreUsedUpUnlessUnlimited() {
		TimedPeriodic.mlRunMillis = 0;
		PeriodicExecutor limited = new PeriodicExecutor(moSlow);
		PeriodicExecutor unlimited = new PeriodicExecutor(moUnlimited);
		for (int i = 0; i < 3; i++) {
			assertFalse(limited.isEligibleForOffload());
			limited.run();
			unlimited.run();
		}
		assertTrue(limited.isEligibleForOffload());
		assertFalse(unlimited.isEligibleForOffload());
	}
}
