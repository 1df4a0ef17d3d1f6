// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.type;

/** The type of an enumeration, with its binding class. */
public class EnumType implements Type {
	private final String msName;
	private final Class<?> moBindingClass;

	public EnumType(String name, Class<?> bindingClass) {
		msName = name;
		moBindingClass = bindingClass;
	}
}
