package com.vmware.stellar.executor;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.stellar.plugin.PluginInstance;

/**
 * Runs one tick of a periodic plugin. It keeps the interval the plugin should be run at: the
 * configured period while a run fits in the plugin's runlength, and the run time times
 * gfRecalibrateIntervalConstant (never less than the period) once a run overshoots it.
 */
public class PeriodicExecutor extends GenericExecutor {
	private volatile boolean mbTaskInProgress = false;
	private volatile long mlProjectedIntervalTime;
	private final long mlIterationsLimit;
	private long mlHighIntervalSwitch = 0;
	private long mlLowIntervalSwitch = 0;
	// Running totals of the run times that switched the interval up or down.
	private float mfTotalHighSwitchExecTime = 0;
	private float mfTotalLowSwitchExecTime = 0;

	public PeriodicExecutor(PluginInstance pluginInstance) {
		super(pluginInstance);
		mlProjectedIntervalTime = pluginInstance.getIntervalSec();
		Integer iterations = pluginInstance.getIterationsCount();
		mlIterationsLimit = (iterations == null || iterations <= 0) ? Integer.MAX_VALUE : iterations;
	}

	@Override
	public void run() {
		mbTaskInProgress = true;
		try {
			float execSecs = measure();
			recalibrate(execSecs);
			syncMetrics();
		} finally {
			mbTaskInProgress = false;
		}
	}

	@Override
	protected void iterate() throws Exception {
		((Periodic) moPluginInstance.getPluginClassObject()).drain();
	}

	private void recalibrate(float execSecs) {
		long period = moPluginInstance.getIntervalSec();
		Integer runLength = moPluginInstance.getExecutionLength();
		long projected = period;
		if (runLength != null && runLength > 0 && execSecs > runLength) {
			projected = Math.max(period, (long) Math.ceil(execSecs * Constants.gfRecalibrateIntervalConstant));
		}
		if (projected > mlProjectedIntervalTime) {
			recordMetrics(Constants.gsSqlUpdatePeriodicHighSwitchMetrics, ++mlHighIntervalSwitch, execSecs, mfTotalHighSwitchExecTime += execSecs, moPluginInstance.getPluginName());
		} else if (projected < mlProjectedIntervalTime) {
			recordMetrics(Constants.gsSqlUpdatePeriodicLowSwitchMetrics, ++mlLowIntervalSwitch, execSecs, mfTotalLowSwitchExecTime += execSecs, moPluginInstance.getPluginName());
		}
		if (projected != mlProjectedIntervalTime) {
			recordMetrics(Constants.gsSqlUpdatePeriodicIntervalMetrics, projected, moPluginInstance.getPluginName());
		}
		mlProjectedIntervalTime = projected;
	}

	public boolean isTaskInProgress() {
		return mbTaskInProgress;
	}

	public long getProjectedIntervalTime() {
		return mlProjectedIntervalTime;
	}

	/**
	 * Also true once the plugin has run its configured number of iterations.
	 */
	@Override
	public boolean isEligibleForOffload() {
		return mlIterationCount >= mlIterationsLimit || super.isEligibleForOffload();
	}

	@Override
	protected String getInitializeMetricsSql() {
		return Constants.gsSqlInitializePeriodicExecutorMetrics;
	}

	@Override
	protected String getUpdateMetricsSql() {
		return Constants.gsSqlUpdatePeriodicExecutorMetrics;
	}
}
