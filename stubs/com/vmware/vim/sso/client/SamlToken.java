/* Stand-in for the single sign-on client library's SAML token: its subject and expiry time. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.util.Date;

public class SamlToken {
	private final PrincipalId moSubject;
	private final Date moExpirationTime;

	public SamlToken(PrincipalId subject, Date expirationTime) {
		moSubject = subject;
		moExpirationTime = expirationTime;
	}

	public PrincipalId getSubject() {
		return moSubject;
	}

	public Date getExpirationTime() {
		return moExpirationTime;
	}
}
