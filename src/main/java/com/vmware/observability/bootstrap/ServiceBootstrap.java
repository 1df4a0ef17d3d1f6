package com.vmware.observability.bootstrap;

import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.scheduler.Scheduler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used for service bootstraping. It will have main method to start the service.
 *
 */
public class ServiceBootstrap {
	
	private static Log moLogger =     LogFactory.getLog(ServiceBootstrap.class);
	
	/**
	* main method which will be invoked when service needs to be started.
	*/
	public static void main(String[] args) {
		new ServiceBootstrap().start(args);
	}
	
	/**
	 * Use scheduler to start the observability service.
	 * This method will load the appropriate database paths and start the scheduler.
	 */
	private void start(String[] args) {
		moLogger.info("Starting observability service...");
		try {
			// The first argument replaces the global database path; it must be set before
			// bootstrap, and later queries such as the consumer lookup read the same field.
			if(args.length > 0) {
				Constants.gsDefaultSqliteDbPath = args[0];
				moLogger.info(String.format("Setting default database path from arguments to %s", Constants.gsDefaultSqliteDbPath));				
			}
			moLogger.info(LogMessageConstants.gsStartingScheduler);
			Scheduler scheduler = Scheduler.getInstance();
			// Unlike BootStrapStellarScheduler this only bootstraps and returns; it does not call
			// runLoop.
			if(!scheduler.bootstrap()) {
				moLogger.error("Failed to bootstrap scheduler.");
				return;
			}
		} catch (Exception ex) {
			moLogger.error("Observability Service failed to start.", ex);
			return;
		}
		moLogger.debug("Observability service started successfully.");
	}
	
}
