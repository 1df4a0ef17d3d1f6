// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** An open enumeration: a value is its name, known or not. */
public abstract class ApiEnumeration<T extends ApiEnumeration<T>> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String msName;

	protected ApiEnumeration(String name) {
		msName = name;
	}

	public String name() {
		return msName;
	}

	public abstract boolean isUnknown();

	public abstract Enum<?> getEnumValue();

	public static <T extends ApiEnumeration<T>> Map<String, T> buildNameMap(T[] values) {
		Map<String, T> map = new LinkedHashMap<>();
		for (T value : values) {
			map.put(value.name(), value);
		}
		return map;
	}

	@Override
	public String toString() {
		return msName;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && msName.equals(((ApiEnumeration<?>) obj).msName);
	}

	@Override
	public int hashCode() {
		return msName.hashCode();
	}
}
