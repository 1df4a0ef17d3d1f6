/*
 * Loops until its thread is interrupted. Each pass runs measure, which drains the daemon through
 * iterate, and tracks the largest and mean queue size seen. It picks the sleep time from the
 * daemon's overload flag and writes metrics to the database at most once per sync interval. The
 * loop ends on interruption, with the flag kept, or on the first other exception, which is logged.
 */
package com.vmware.stellar.executor;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drains a daemon plugin until its thread is interrupted. It sleeps between drains: the minimum
 * while messages wait, longer while the queue stays empty. Daemons have no iteration limit.
 */
public class DaemonExecutor extends GenericExecutor {
	private long mlSleepTime = Constants.gshMinimumPluginSleepTime;
	private int miMaxQueueSize = 0;
	private double mdAvgQueueSize = 0;
	private long mlLastSyncMillis = 0;
	private static Log mLogger = LogFactory.getLog(DaemonExecutor.class);

	public DaemonExecutor(PluginInstance pluginInstance) {
		super(pluginInstance);
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Daemon daemon = (Daemon) moPluginInstance.getPluginClassObject();
				int queueSize = daemon.getQueueSize();
				miMaxQueueSize = Math.max(miMaxQueueSize, queueSize);
				// Running mean: mlIterationCount still holds the count before measure increments
				// it, so the sample is weighted by 1/(n+1). For queue sizes 4 then 2 the mean
				// becomes 0+(4-0)/1=4, then 4+(2-4)/2=3.
				mdAvgQueueSize += (queueSize - mdAvgQueueSize) / (mlIterationCount + 1);
				measure();

				// An overloaded daemon sleeps the minimum so it drains again soon. Otherwise it
				// waits the maximum threshold.
				mlSleepTime = daemon.isPluginOverloaded() ? Constants.gshMinimumPluginSleepTime : Constants.gshMaximumPluginSleepTimeThreshold;
				// mlLastSyncMillis starts at 0, so the first pass always syncs. After that, syncs
				// are at least giExecutorMetricsSyncMillis apart.
				if (System.currentTimeMillis() - mlLastSyncMillis >= Constants.giExecutorMetricsSyncMillis) {
					mlLastSyncMillis = System.currentTimeMillis();
					syncMetrics();
					recordMetrics(Constants.gsSqlUpdateDaemonMsgMetrics, mdMovAvgExecTime, mdAvgQueueSize, mlSleepTime,
							miMaxQueueSize, mdAvgQueueSize, moPluginInstance.getPluginName());
				}
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(String.format(MessageConstants.gsExecutorSleepInfo, moPluginInstance.getPluginName(), mlSleepTime));
				}
				// An interrupt during the sleep throws InterruptedException, which leaves the loop
				// through the catch below.
				Thread.sleep(mlSleepTime);
			}
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so code that owns this thread can still see that it
			// was interrupted.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			// Any other failure ends run after logging, so the daemon is not drained again by this
			// executor.
			mLogger.error(String.format(MessageConstants.gsExceptionDetails, moPluginInstance.getPluginName() + ": " + e), e);
		}
	}

	@Override
	protected void iterate() throws Exception {
		((Daemon) moPluginInstance.getPluginClassObject()).drain();
	}

	@Override
	protected String getInitializeMetricsSql() {
		return Constants.gsSqlInitializeDaemonExecutorMetrics;
	}

	@Override
	protected String getUpdateMetricsSql() {
		return Constants.gsSqlUpdateDaemonExecutorMetrics;
	}
}
