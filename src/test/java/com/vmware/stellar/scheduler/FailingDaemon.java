package com.vmware.stellar.scheduler;

import com.vmware.stellar.plugin.Daemon;

import org.apache.commons.logging.LogFactory;

/**
 * A daemon whose every drain fails, so its executor becomes eligible for offload.
 */
public class FailingDaemon extends Daemon {
	public FailingDaemon() {
		super(LogFactory.getLog(FailingDaemon.class));
	}

	public boolean onStart() { return true; }
	public void onStop() {}
	public void deflate() {}
	public void register() {}
	public void unregister() {}
	public void cleanup() {}

	protected void execute() throws Exception {
		throw new Exception("failing daemon");
	}
}
