// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.client.exception;

/** A misuse of a binding class. */
public class BindingsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BindingsException(String message) {
		super(message);
	}
}
