// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The runtime's handler of SAML token credentials: admits a call whose token can be read and has
 * not expired, as the token's subject and groups. Signatures are not checked here.
 */
public class SamlTokenAuthnHandler implements AuthenticationHandler {
	@Override
	public void authenticate(ExecutionContext.SecurityContext ctx, AsyncHandle<AuthenticationResult> asyncHandle) {
		SamlToken token = SecurityContextFactory.parseSamlSecurityContext(ctx).getSamlToken();
		if (token == null || !token.getExpirationTime().after(new Date())) {
			asyncHandle.setError(new RuntimeException(token == null ? "No readable SAML token" : "The SAML token has expired"));
			return;
		}
		asyncHandle.setResult(new AuthenticationResult() {
			@Override
			public PrincipalId getUser() {
				return principal(token.getSubject());
			}

			@Override
			public List<PrincipalId> getGroups() {
				return token.getGroupList().stream().map(SamlTokenAuthnHandler::principal).collect(Collectors.toList());
			}
		});
	}

	private static PrincipalId principal(com.vmware.vim.sso.PrincipalId ssoPrincipal) {
		return new PrincipalId() {
			@Override
			public String getName() {
				return ssoPrincipal.getName();
			}

			@Override
			public String getDomain() {
				return ssoPrincipal.getDomain();
			}
		};
	}

	@Override
	public List<String> supportedAuthenticationSchemes() {
		return Arrays.asList(SecurityContextFactory.SAML_BEARER_TOKEN, SecurityContextFactory.SAML_HOK_TOKEN);
	}
}
