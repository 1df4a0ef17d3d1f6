/*
 * Stand-in for the single sign-on admin service's server configuration. The sign-in service is
 * not rebuilt here: this stand-in has no token issuers, so it lists no certificates.
 */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

public class ServerConfigurator {
	public Set<X509Certificate> getIssuersCertificates() {
		return Collections.emptySet();
	}
}
