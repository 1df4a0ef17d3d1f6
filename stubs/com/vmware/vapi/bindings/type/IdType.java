// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.type;

/** The type of an identifier of a resource type. */
public class IdType implements Type {
	private final String msResourceType;

	public IdType(String resourceType) {
		msResourceType = resourceType;
	}
}
