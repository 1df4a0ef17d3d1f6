/* Stand-in for the single sign-on client library's TimeSynchronizationException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class TimeSynchronizationException extends RuntimeException {
	public TimeSynchronizationException(String message) {
		super(message);
	}
}
