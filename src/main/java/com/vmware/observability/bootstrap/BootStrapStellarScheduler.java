/*
 * Command-line entry that starts the shared Scheduler: bootstrap runs first and, only when it
 * returns true, runLoop takes over the thread.
 */
package com.vmware.observability.bootstrap;

import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.scheduler.Scheduler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BootStrapStellarScheduler {

	public static Log logger=LogFactory.getLog(BootStrapStellarScheduler.class);

	public static void main(String[] args) {
		logger.info(LogMessageConstants.gsStartingScheduler);
		Scheduler scheduler = Scheduler.getInstance();
		try
		{		
			System.out.println();
			if(scheduler.bootstrap())
				scheduler.runLoop();
		
		}
		catch (Exception e)
		{
			// Failures go to standard error rather than the logger.
			e.printStackTrace();
		}

	}

}
