// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A structure value: its type name and its fields in order. */
public class StructValue extends DataValue {
	private final String msName;
	private final Map<String, DataValue> moFields = new LinkedHashMap<>();

	public StructValue(String name) {
		super(null);
		msName = name;
	}

	public String getName() {
		return msName;
	}

	public StructValue copy() {
		StructValue copy = new StructValue(msName);
		copy.moFields.putAll(moFields);
		return copy;
	}

	public void setField(String field, DataValue value) {
		moFields.put(field, value);
	}

	public DataValue getField(String field) {
		return moFields.get(field);
	}

	public Set<String> getFieldNames() {
		return moFields.keySet();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StructValue && Objects.equals(msName, ((StructValue) obj).msName)
				&& moFields.equals(((StructValue) obj).moFields);
	}

	@Override
	public int hashCode() {
		return Objects.hash(msName, moFields);
	}

	@Override
	public String toString() {
		return msName + moFields;
	}
}
