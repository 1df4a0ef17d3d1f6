// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.authz.impl;

import com.vmware.vapi.authz.PermissionValidator;
import com.vmware.vapi.authz.PrivilegeProvider;
import com.vmware.vapi.authz.ResourceIdentifier;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.security.AuthenticationFilter;
import com.vmware.vapi.security.AuthenticationHandler.AuthenticationResult;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unauthorized;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lets an authenticated call on when its operation requires no privileges, or when the validator
 * grants them to its user ("name@domain") and groups; else the call gets Unauthorized. The last
 * argument (names the caller checks itself) is not used here.
 */
public class AuthorizationFilter implements ApiProvider {
	private final ApiProvider moNext;
	private final PrivilegeProvider moPrivilegeProvider;
	private final PermissionValidator moValidator;

	public AuthorizationFilter(ApiProvider next, PrivilegeProvider privilegeProvider, PermissionValidator validator,
			Set<String> unused) {
		moNext = next;
		moPrivilegeProvider = privilegeProvider;
		moValidator = validator;
	}

	@Override
	public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
			AsyncHandle<MethodResult> asyncHandle) {
		Map<ResourceIdentifier, Set<String>> privileges = moPrivilegeProvider.getPrivileges(serviceId, operationId);
		if (!privileges.isEmpty()) {
			AuthenticationResult user = (AuthenticationResult) ctx.retrieveSecurityContext().getProperty(AuthenticationFilter.AUTHN_RESULT);
			if (user == null || !moValidator.validate(name(user.getUser()),
					user.getGroups().stream().map(AuthorizationFilter::name).collect(Collectors.toSet()), privileges)) {
				asyncHandle.setResult(MethodResult.newErrorResult(new ErrorValue(new Unauthorized(Collections.singletonList(
						new LocalizableMessage("vapi.security.authorization.invalid", "Not authorized to call "
								+ serviceId + "." + operationId, Collections.emptyList())), null))));
				return;
			}
		}
		moNext.invoke(serviceId, operationId, input, ctx, asyncHandle);
	}

	private static String name(PrincipalId principal) {
		return principal.getName() + "@" + principal.getDomain();
	}
}
