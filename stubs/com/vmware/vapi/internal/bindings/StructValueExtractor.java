// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.StructValue;

/** Reads the fields of a call's input structure back as Java values. */
public class StructValueExtractor {
	private final StructValue moValue;
	private final StructType moType;
	private final TypeConverter moConverter;

	public StructValueExtractor(StructValue value, StructType type, TypeConverter converter) {
		moValue = value;
		moType = type;
		moConverter = converter;
	}

	public Object valueForField(String field) {
		return moConverter.convertToJava(moValue.getField(field), moType.getField(field));
	}
}
