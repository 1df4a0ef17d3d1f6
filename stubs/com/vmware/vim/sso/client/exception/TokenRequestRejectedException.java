/* Stand-in for the single sign-on client library's TokenRequestRejectedException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class TokenRequestRejectedException extends RuntimeException {
	public TokenRequestRejectedException(String message) {
		super(message);
	}
}
