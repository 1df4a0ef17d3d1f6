/* Stand-in for the host's query service client library (in process; see provider.ProviderClient). */
package com.vmware.vim.query.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Date;

/** The client's login: a token that has not expired logs it in, until logout. */
public class QueryAuthenticationManager {
	private volatile boolean mbLoggedIn;

	public void loginBySamlToken(SamlToken token, PrivateKey key) {
		if (!token.getExpirationTime().after(new Date())) {
			throw new IllegalArgumentException("The token has expired");
		}
		mbLoggedIn = true;
	}

	public void logout() {
		mbLoggedIn = false;
	}

	public boolean isLoggedIn() {
		return mbLoggedIn;
	}
}
