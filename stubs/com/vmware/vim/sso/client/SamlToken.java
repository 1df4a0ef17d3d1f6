/* Stand-in for the single sign-on client library's SAML token: its subject, groups and expiry time. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.util.Date;
import java.util.List;

public class SamlToken {
	private final PrincipalId moSubject;
	private final List<PrincipalId> moGroups;
	private final Date moExpirationTime;

	public SamlToken(PrincipalId subject, List<PrincipalId> groups, Date expirationTime) {
		moSubject = subject;
		moGroups = groups;
		moExpirationTime = expirationTime;
	}

	public PrincipalId getSubject() {
		return moSubject;
	}

	public List<PrincipalId> getGroupList() {
		return moGroups;
	}

	public Date getExpirationTime() {
		return moExpirationTime;
	}
}
