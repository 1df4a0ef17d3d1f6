/* Stand-in for the single sign-on client library's principal: a name in a domain (name@domain). */
package com.vmware.vim.sso;

public class PrincipalId {
	private final String msName;
	private final String msDomain;

	public PrincipalId(String name, String domain) {
		msName = name;
		msDomain = domain;
	}

	public String getName() {
		return msName;
	}

	public String getDomain() {
		return msDomain;
	}

	@Override
	public String toString() {
		return msName + "@" + msDomain;
	}
}
