// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.data;

import java.util.Objects;

/** A value on its way between client and provider: here the Java object itself. */
public class DataValue {
	private final Object moValue;

	public DataValue(Object value) {
		moValue = value;
	}

	public Object getValue() {
		return moValue;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Objects.equals(moValue, ((DataValue) obj).moValue);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(moValue);
	}

	@Override
	public String toString() {
		return String.valueOf(moValue);
	}
}
