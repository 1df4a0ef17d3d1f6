// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;

/** The stub configuration a StubFactory hands to the stubs it makes. */
public class StubConfiguration extends StubConfigurationBase {
	public StubConfiguration() {
	}

	public StubConfiguration(SecurityContext securityContext) {
		super(securityContext);
	}
}
