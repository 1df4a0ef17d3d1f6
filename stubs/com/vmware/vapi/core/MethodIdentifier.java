// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

/** An operation of an API interface. */
public class MethodIdentifier {
	private final String msName;

	public MethodIdentifier(InterfaceIdentifier iface, String name) {
		msName = name;
	}

	public String getName() {
		return msName;
	}
}
