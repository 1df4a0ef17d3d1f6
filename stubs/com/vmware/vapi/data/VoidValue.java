// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.data;

/** The output of an operation that returns nothing. */
public final class VoidValue extends DataValue {
	private static final VoidValue INSTANCE = new VoidValue();

	private VoidValue() {
		super(null);
	}

	public static VoidValue getInstance() {
		return INSTANCE;
	}
}
