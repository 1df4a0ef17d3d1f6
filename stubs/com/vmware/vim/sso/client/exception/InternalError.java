/* Stand-in for the single sign-on client library's InternalError (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class InternalError extends RuntimeException {
	public InternalError(String message) {
		super(message);
	}
}
