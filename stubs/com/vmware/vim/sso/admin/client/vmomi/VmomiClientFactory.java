/* Stand-in for the single sign-on admin client library's factory of admin client factories. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClientFactory;

public class VmomiClientFactory {
	public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
		return new AdminClientFactory();
	}
}
