// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.server;

/** Where a provider puts the result or the error of one call. */
public interface AsyncContext<T> {
	void setResult(T result);

	void setError(RuntimeException error);

	InvocationContext getInvocationContext();
}
