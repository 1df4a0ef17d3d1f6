// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.security;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.util.Collections;
import java.util.List;

/**
 * Lets a call on only when the handler of its scheme (the security context's "authn_scheme_id")
 * admits it; the call then goes on with the handler's result in its security context, under
 * AUTHN_RESULT. A call with no credentials, an unknown scheme or refused credentials gets
 * Unauthenticated.
 */
public class AuthenticationFilter implements ApiProvider {
	public static final String SCHEME_ID = "authn_scheme_id";
	public static final String AUTHN_RESULT = "authn_result";

	private final ApiProvider moNext;
	private final List<AuthenticationHandler> moHandlers;

	public AuthenticationFilter(ApiProvider next, AuthenticationConfig config, List<AuthenticationHandler> handlers) {
		moNext = next;
		moHandlers = handlers;
	}

	@Override
	public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
			AsyncHandle<MethodResult> asyncHandle) {
		ExecutionContext.SecurityContext security = ctx == null ? null : ctx.retrieveSecurityContext();
		Object scheme = security == null ? null : security.getProperty(SCHEME_ID);
		AuthenticationHandler handler = moHandlers.stream()
				.filter(h -> h.supportedAuthenticationSchemes().contains(scheme)).findFirst().orElse(null);
		if (handler == null) {
			refuse(asyncHandle, scheme == null ? "The call has no credentials" : "Unsupported authentication scheme " + scheme);
			return;
		}
		handler.authenticate(security, new AsyncHandle<AuthenticationHandler.AuthenticationResult>() {
			@Override
			public void setResult(AuthenticationHandler.AuthenticationResult result) {
				moNext.invoke(serviceId, operationId, input, new ExecutionContext(
						key -> AUTHN_RESULT.equals(key) ? result : security.getProperty(key)), asyncHandle);
			}

			@Override
			public void setError(RuntimeException error) {
				refuse(asyncHandle, error.getMessage());
			}
		});
	}

	private static void refuse(AsyncHandle<MethodResult> asyncHandle, String why) {
		asyncHandle.setResult(MethodResult.newErrorResult(new ErrorValue(new Unauthenticated(Collections.singletonList(
				new LocalizableMessage("vapi.security.authentication.invalid", why, Collections.emptyList())), null))));
	}
}
