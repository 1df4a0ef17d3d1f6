/* Stand-in for the single sign-on client library's InvalidTokenException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class InvalidTokenException extends RuntimeException {
	public InvalidTokenException(String message) {
		super(message);
	}
}
