// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

/** What travels with a call besides its input: the caller's security context. */
public class ExecutionContext {
	private final SecurityContext moSecurityContext;

	public ExecutionContext(SecurityContext securityContext) {
		moSecurityContext = securityContext;
	}

	public SecurityContext retrieveSecurityContext() {
		return moSecurityContext;
	}

	/** The caller's credentials, as named properties. */
	public interface SecurityContext {
		Object getProperty(String key);
	}
}
