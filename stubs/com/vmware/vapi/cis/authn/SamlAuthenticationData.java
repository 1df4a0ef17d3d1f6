// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.cis.authn;

import com.vmware.vim.sso.client.SamlToken;

/** The SAML token a call carries, or null when it carries none that can be read. */
public class SamlAuthenticationData {
	private final SamlToken moToken;

	public SamlAuthenticationData(SamlToken token) {
		moToken = token;
	}

	public SamlToken getSamlToken() {
		return moToken;
	}
}
