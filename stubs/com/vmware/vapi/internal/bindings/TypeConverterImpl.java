// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.VoidType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.VoidValue;

/** In process a value travels as the Java object itself, wrapped in a DataValue. */
public class TypeConverterImpl implements TypeConverter {
	@Override
	public DataValue convertToVapi(Object value, Type type, ConversionContext ctx) {
		return type instanceof VoidType ? VoidValue.getInstance() : new DataValue(value);
	}

	@Override
	public Object convertToJava(DataValue value, Type type) {
		return value == null ? null : value.getValue();
	}
}
