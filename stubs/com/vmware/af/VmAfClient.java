/*
 * Stand-in for the client of the host's authentication framework daemon, which is not rebuilt: it
 * tells where the lookup service of the given host is (the lookup stand-in serves it in process).
 */
package com.vmware.af;

public class VmAfClient {
	private final String msHost;

	public VmAfClient(String host) {
		msHost = host;
	}

	public String getLSLocation() {
		return "https://" + msHost + "/lookupservice/sdk";
	}
}
