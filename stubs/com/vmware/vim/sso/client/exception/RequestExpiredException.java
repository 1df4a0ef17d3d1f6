/* Stand-in for the single sign-on client library's RequestExpiredException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class RequestExpiredException extends RuntimeException {
	public RequestExpiredException(String message) {
		super(message);
	}
}
