/*
 * Stand-in for the single sign-on client library's token service factory. The host's token
 * service is not rebuilt: this one, in process, refuses a token that has expired and accepts
 * any other.
 */
package com.vmware.vim.sso.client;

import java.util.Date;

public class DefaultSecurityTokenServiceFactory {
	public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
		return token -> token.getExpirationTime().after(new Date());
	}
}
