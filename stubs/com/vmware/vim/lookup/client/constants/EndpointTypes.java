/* Stand-in for the lookup service client library's endpoint types (see LookupUtil). */
package com.vmware.vim.lookup.client.constants;

import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;

public class EndpointTypes {
	public static final EndpointType SSO_ADMIN = new EndpointType("vmomi", "com.vmware.cis.cs.identity.admin");
	public static final EndpointType SSO_STS = new EndpointType("wsTrust", "com.vmware.cis.cs.identity.sso");
}
