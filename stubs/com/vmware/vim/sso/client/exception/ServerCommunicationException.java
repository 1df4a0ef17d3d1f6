/* Stand-in for the single sign-on client library's ServerCommunicationException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class ServerCommunicationException extends RuntimeException {
	public ServerCommunicationException(String message) {
		super(message);
	}
}
