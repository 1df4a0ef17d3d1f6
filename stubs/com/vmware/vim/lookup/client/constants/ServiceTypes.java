/* Stand-in for the lookup service client library's service types (see LookupUtil). */
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

public class ServiceTypes {
	/** The inventory service, which serves the authorization service. */
	public static final ServiceType IS = new ServiceType("com.vmware.cis", "cs.inventory");
	/** The single sign-on service: its admin and token endpoints. */
	public static final ServiceType SSO = new ServiceType("com.vmware.cis", "cs.identity");
}
