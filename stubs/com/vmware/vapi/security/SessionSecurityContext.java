// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.security;

/** The credentials of a call made with a session: its id. */
public interface SessionSecurityContext {
	char[] getSessionId();
}
