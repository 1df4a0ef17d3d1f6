/* Stand-in for the single sign-on client library's CertificateValidationException (not served by any registry). */
package com.vmware.vim.sso.client.exception;

public class CertificateValidationException extends RuntimeException {
	public CertificateValidationException(String message) {
		super(message);
	}
}
