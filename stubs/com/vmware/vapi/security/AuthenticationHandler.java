// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.security;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;

import java.util.List;

/** Checks the credentials of a call in one of the schemes it supports, and tells who the caller is. */
public interface AuthenticationHandler {
	void authenticate(ExecutionContext.SecurityContext ctx, AsyncHandle<AuthenticationResult> asyncHandle);

	List<String> supportedAuthenticationSchemes();

	/** The caller a handler admitted: the user and the user's groups. */
	abstract static class AuthenticationResult {
		public abstract PrincipalId getUser();

		public abstract List<PrincipalId> getGroups();
	}
}
