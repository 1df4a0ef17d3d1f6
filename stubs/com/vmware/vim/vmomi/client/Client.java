/* Stand-in for the host's web service client (in process: it connects to nothing). */
package com.vmware.vim.vmomi.client;

public class Client {
	public void shutdown() {
	}
}
