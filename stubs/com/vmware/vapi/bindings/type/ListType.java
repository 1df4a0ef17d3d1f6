// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.type;

/** The type of a list of elements of one type. */
public class ListType implements Type {
	private final Type moElementType;

	public ListType(Type elementType) {
		moElementType = elementType;
	}
}
