// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.security;

/** An authenticated user or group: a name in a domain. */
public interface PrincipalId {
	String getName();

	String getDomain();
}
