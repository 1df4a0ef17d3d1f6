// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.data;

/** The error of an operation: here the exception the provider set. */
public class ErrorValue extends DataValue {
	public ErrorValue(RuntimeException error) {
		super(error);
	}

	public RuntimeException getError() {
		return (RuntimeException) getValue();
	}
}
