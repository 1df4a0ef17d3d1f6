/* Stand-in for the single sign-on client library's token service client. */
package com.vmware.vim.sso.client;

public interface SecurityTokenService {
	boolean validateToken(SamlToken token);

	SamlToken acquireTokenByCertificate(TokenSpec tokenSpec) throws Exception;
}
