// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.StructValue;

/** Builds the input structure of a call, field by field. */
public class StructValueBuilder {
	private final StructType moType;
	private final TypeConverter moConverter;
	private final StructValue moValue;

	public StructValueBuilder(StructType type, TypeConverter converter) {
		moType = type;
		moConverter = converter;
		moValue = new StructValue(type.getName());
	}

	public void addStructField(String field, Object value) {
		moValue.setField(field, moConverter.convertToVapi(value, moType.getField(field), null));
	}

	public StructValue getStructValue() {
		return moValue;
	}
}
