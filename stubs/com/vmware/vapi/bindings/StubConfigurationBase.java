// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/** What a client stub sends with each call: its security context, or none. */
public class StubConfigurationBase {
	private SecurityContext moSecurityContext;

	public StubConfigurationBase() {
	}

	public StubConfigurationBase(SecurityContext securityContext) {
		moSecurityContext = securityContext;
	}

	public SecurityContext getSecurityContext() {
		return moSecurityContext;
	}
}
