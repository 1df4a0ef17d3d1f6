package com.vmware.stellar.executor;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.PluginInstance;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a plugin's execute once. It also keeps the figures that the daemon and periodic executors
 * share (iterations, exceptions, CPU and memory per run, their moving averages) and records them
 * with the executor-metrics SQL of Constants.
 */
public class GenericExecutor implements Runnable {
	protected final PluginInstance moPluginInstance;
	protected long mlIterationCount = 0;
	protected long mlExceptionCount = 0;
	protected int miCpuViolationCount = 0;
	protected int miMemoryViolationCount = 0;
	protected double mdMovAvgCpuUsage = 0;
	protected double mdMovAvgMemSize = 0;
	protected double mdMovAvgExecTime = 0;
	private long mlLastRunEndNanos = 0;
	private static final ThreadMXBean moThreadBean = ManagementFactory.getThreadMXBean();
	private static Log mLogger = LogFactory.getLog(GenericExecutor.class);

	public GenericExecutor(PluginInstance pluginInstance) {
		moPluginInstance = pluginInstance;
		recordMetrics(getInitializeMetricsSql(), moPluginInstance.getPluginName(),
				moPluginInstance.getPluginType().name(), moPluginInstance.getPluginName());
	}

	public PluginInstance getPluginInstance() {
		return moPluginInstance;
	}

	@Override
	public void run() {
		mLogger.info(String.format(MessageConstants.gsGenericExecutorInfo, moPluginInstance.getPluginName()));
		measure();
		syncMetrics();
	}

	/**
	 * The work of one iteration. Here the plugin's execute method, once.
	 */
	protected void iterate() throws Exception {
		moPluginInstance.getMethod(Enums.EnumPluginMethods.execute).invoke(moPluginInstance.getPluginClassObject());
	}

	/**
	 * Runs one iteration and counts it, its exception, its execution time, the share of one CPU
	 * of the machine's CPUs that this thread used since the previous iteration ended, and the growth of the heap while it
	 * ran. Returns the execution time in seconds.
	 */
	protected final float measure() {
		long startNanos = System.nanoTime();
		long startCpu = moThreadBean.isCurrentThreadCpuTimeSupported() ? moThreadBean.getCurrentThreadCpuTime() : 0;
		Runtime runtime = Runtime.getRuntime();
		long startHeap = runtime.totalMemory() - runtime.freeMemory();
		long startAlloc = ((com.sun.management.ThreadMXBean) moThreadBean).getCurrentThreadAllocatedBytes();
		mlIterationCount++;
		if (mLogger.isDebugEnabled()) {
			mLogger.debug(String.format(MessageConstants.gsExecutorIterationInfo, mlIterationCount, moPluginInstance.getPluginName()));
		}
		try {
			iterate();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Throwable e) {
			mlExceptionCount++;
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, moPluginInstance.getPluginName() + ": " + e), e);
		}
		long endNanos = System.nanoTime();
		long cpuNanos = moThreadBean.isCurrentThreadCpuTimeSupported() ? moThreadBean.getCurrentThreadCpuTime() - startCpu : 0;
		// Other threads allocate meanwhile: this plugin grew the heap by at most what its thread allocated.
		long heapGrowth = Math.min((runtime.totalMemory() - runtime.freeMemory()) - startHeap,
				((com.sun.management.ThreadMXBean) moThreadBean).getCurrentThreadAllocatedBytes() - startAlloc);
		// The first run has no previous one to measure the CPU share against.
		double cpuPercent = mlLastRunEndNanos == 0 ? 0 : 100.0 * cpuNanos / (endNanos - mlLastRunEndNanos) / runtime.availableProcessors();
		mlLastRunEndNanos = endNanos;
		float execSecs = (endNanos - startNanos) / 1e9f;

		miCpuViolationCount = cpuPercent > Constants.gshCpuPercentageThreshold ? miCpuViolationCount + 1 : 0;
		miMemoryViolationCount = heapGrowth > Constants.giMemoryGrowthThreshold ? miMemoryViolationCount + 1 : 0;
		mdMovAvgCpuUsage = movingAverage(mdMovAvgCpuUsage, cpuPercent);
		mdMovAvgMemSize = movingAverage(mdMovAvgMemSize, heapGrowth);
		mdMovAvgExecTime = movingAverage(mdMovAvgExecTime, execSecs);
		if (mLogger.isDebugEnabled()) {
			mLogger.debug(String.format(MessageConstants.gsExecutorExecutionTime, execSecs));
		}
		return execSecs;
	}

	private double movingAverage(double average, double value) {
		return mlIterationCount <= 1 ? value : average + (value - average) / mlIterationCount;
	}

	/**
	 * True after the CPU or memory limit was passed in as many runs in a row as Constants allows,
	 * or when more than gfExceptionRateThreshold of the runs failed, once enough runs were made to
	 * tell a rate.
	 */
	public boolean isEligibleForOffload() {
		return miCpuViolationCount >= Constants.gshCpuViolationCountThreshold
				|| miMemoryViolationCount >= Constants.gshMemoryViolationCountThreshold
				|| (mlIterationCount >= Constants.gshMinimumIterationsForExceptionRate
						&& (float) mlExceptionCount / mlIterationCount > Constants.gfExceptionRateThreshold);
	}

	protected String getInitializeMetricsSql() {
		return Constants.gsSqlInitializeGenericExecutorMetrics;
	}

	protected String getUpdateMetricsSql() {
		return Constants.gsSqlUpdateGenericExecutorMetrics;
	}

	protected final void syncMetrics() {
		if (recordMetrics(getUpdateMetricsSql(), mlIterationCount, mdMovAvgCpuUsage, mdMovAvgMemSize, miCpuViolationCount,
				miMemoryViolationCount, mlExceptionCount, mdMovAvgExecTime, moPluginInstance.getPluginName())
				&& mLogger.isDebugEnabled()) {
			mLogger.debug(String.format(MessageConstants.gsExecutorSyncToDbInfo, moPluginInstance.getPluginName()));
		}
	}

	protected final boolean recordMetrics(String sql, Object... args) {
		try {
			Sqlite.getInstance().execute(Constants.gsDefaultSqliteDbPath, sql, args);
			return true;
		} catch (Exception e) {
			mLogger.warn(String.format(MessageConstants.gsExecutorDBError, Constants.gsDefaultSqliteDbPath) + ": " + e.getMessage());
			return false;
		}
	}
}
