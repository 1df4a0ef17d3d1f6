// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

/** Receives the outcome of an asynchronous step. */
public abstract class AsyncHandle<T> {
	public abstract void setResult(T result);

	public abstract void setError(RuntimeException error);
}
