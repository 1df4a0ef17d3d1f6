// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;

/** What the structure binding classes share: their data value gives equality, hash and text. */
public final class BindingsUtil {
	private BindingsUtil() {
	}

	public static DataValue toDataValue(Object value, Type type) {
		return new DataValue(value);
	}

	public static boolean areEqual(Structure structure, Object obj) {
		return obj != null && obj.getClass() == structure.getClass()
				&& structure._getDataValue().equals(((Structure) obj)._getDataValue());
	}

	public static int computeHashCode(Structure structure) {
		return structure._getDataValue().hashCode();
	}

	/** The dynamic fields are already part of the structure's data value. */
	public static String convertToString(Structure structure, StructValue dynamicFields) {
		return structure._getDataValue().toString();
	}

	/** Whether the value carries the type name of the binding class (its static _getClassType()). */
	public static boolean hasTypeNameOf(StructValue value, Class<? extends Structure> structClass) {
		try {
			return ((StructType) structClass.getMethod("_getClassType").invoke(null)).getName().equals(value.getName());
		} catch (ReflectiveOperationException e) {
			throw new BindingsException("Not a structure binding class: " + structClass.getName());
		}
	}

	public static <T extends Structure> T convertTo(Structure structure, Class<T> structClass) {
		if (!structClass.isInstance(structure)) {
			throw new BindingsException(structure._getCanonicalName() + " is not a " + structClass.getName());
		}
		return structClass.cast(structure);
	}
}
