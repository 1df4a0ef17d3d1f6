/* Stand-in for the single sign-on client library's ServerSecurityException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class ServerSecurityException extends RuntimeException {
	public ServerSecurityException(String message) {
		super(message);
	}
}
