// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

/** The id of an API interface, e.g. com.vmware.appliance.observability.services. */
public class InterfaceIdentifier {
	private final String msName;

	public InterfaceIdentifier(String name) {
		msName = name;
	}

	public String getName() {
		return msName;
	}
}
