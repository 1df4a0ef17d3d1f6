/* Stand-in for the single sign-on admin client factory. */
package com.vmware.vim.sso.admin.client;

public class AdminClientFactory {
	public AdminClient createAdminClient() {
		return new AdminClient();
	}

	public AdminClient createAdminClient(ClientConfiguration configuration) {
		return new AdminClient();
	}
}
