/* Stand-in for the single sign-on admin service client (in process; see ServerConfigurator). */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.ServerConfigurator;

public class AdminClient {
	public ServerConfigurator getServerConfigurator() {
		return new ServerConfigurator();
	}

	public void dispose() {
	}
}
