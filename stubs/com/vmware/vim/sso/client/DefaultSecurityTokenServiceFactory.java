/*
 * Stand-in for the single sign-on client library's token service factory. The host's token
 * service is not rebuilt: this one, in process, refuses a token that has expired and accepts
 * any other, and issues to a solution the (unsigned) token of its certificate's subject: the
 * name is the subject's CN, the domain its DC parts.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class DefaultSecurityTokenServiceFactory {
	public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
		return new SecurityTokenService() {
			@Override
			public boolean validateToken(SamlToken token) {
				return token.getExpirationTime().after(new Date());
			}

			@Override
			public SamlToken acquireTokenByCertificate(TokenSpec tokenSpec) throws Exception {
				String name = null;
				List<String> domain = new ArrayList<>();
				for (Rdn rdn : new LdapName(config.getHolderOfKeyConfig().getCertificate().getSubjectX500Principal().getName()).getRdns()) {
					if (rdn.getType().equalsIgnoreCase("CN")) {
						name = rdn.getValue().toString();
					} else if (rdn.getType().equalsIgnoreCase("DC")) {
						domain.add(0, rdn.getValue().toString());
					}
				}
				return new SamlToken(new PrincipalId(name, String.join(".", domain)), Collections.emptyList(),
						new Date(System.currentTimeMillis() + tokenSpec.getTokenLifetime() * 1000));
			}
		};
	}
}
