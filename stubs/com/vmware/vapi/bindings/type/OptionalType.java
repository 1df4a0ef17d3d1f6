// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.type;

/** The type of a value of one type, or none. */
public class OptionalType implements Type {
	private final Type moElementType;

	public OptionalType(Type elementType) {
		moElementType = elementType;
	}
}
