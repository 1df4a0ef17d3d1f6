// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.type;

/** A type looked up only when it is resolved. */
public abstract class TypeReference<T extends Type> implements Type {
	public abstract T resolve();
}
