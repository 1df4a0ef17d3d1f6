/*
 * Loads one periodic plugin, slow, whose class is TimedPeriodic, from a temporary plugin file, and
 * calls run on its PeriodicExecutor directly on the test thread. The static mlRunMillis sets how
 * long each execute sleeps. A run can therefore outlast the 1 s runlength, and the projected
 * interval can be watched rising from 1 to 2 and dropping back after a quick run.
 */
package com.vmware.stellar.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interval rule of PeriodicExecutor, on a plugin loaded by the PluginManager.
 */
public class PeriodicExecutorTest {
	private static PluginInstance moSlow;

	public static class TimedPeriodic extends Periodic {
		/**
		 * Volatile and static, since it is read by whichever instance and thread runs execute.
		 */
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
		Files.write(plugins.toPath(), ("{" + String.format(entry, "slow", 3) + "}").getBytes());
		PluginManager.setPluginJsonFilePath(plugins.getPath());
		// The file has only this entry, so index 0 is slow.
		moSlow = PluginManager.getInstance().getIntervalTypeList().get(0);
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
}
