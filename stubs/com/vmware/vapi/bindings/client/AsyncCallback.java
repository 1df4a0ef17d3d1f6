// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.client;

/** Receives the outcome of an asynchronous client call. */
public abstract class AsyncCallback<T> {
	public abstract void onResult(T result);

	public abstract void onError(RuntimeException error);
}
