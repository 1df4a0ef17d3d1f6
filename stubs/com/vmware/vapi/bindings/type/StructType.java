// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The type of a structure: its name and its fields in order. */
public class StructType implements Type {
	private final String msName;
	private final Map<String, Type> moFields;

	/**
	 * The callers pass null for the three Object arguments, and for the binding class of an
	 * operation's input. The validators and the field-name details are not used here.
	 */
	public StructType(String name, Map<String, Type> fields, Class<?> bindingClass,
			List<ConstraintValidator> validators, boolean isModel, Object unused1,
			Map<String, FieldNameDetails> fieldNameDetails, Object unused2, Object unused3) {
		msName = name;
		moFields = fields;
	}

	public String getName() {
		return msName;
	}

	public Type getField(String fieldName) {
		return moFields.get(fieldName);
	}

	public Set<String> getFieldNames() {
		return moFields.keySet();
	}

	/** Every field that is not optional must hold a value. */
	public void validate(StructValue value) {
		for (Map.Entry<String, Type> field : moFields.entrySet()) {
			DataValue fieldValue = value.getFieldNames().contains(field.getKey()) ? value.getField(field.getKey()) : null;
			if (!(field.getValue() instanceof OptionalType) && (fieldValue == null || fieldValue.getValue() == null)) {
				throw new BindingsException("Field " + field.getKey() + " of " + msName + " has no value");
			}
		}
	}

	/** The canonical (wire) name of a field and the Java names of its property and accessors. */
	public static class FieldNameDetails {
		private final String msCanonicalName;

		public FieldNameDetails(String canonicalName, String javaName, String getter, String setter) {
			msCanonicalName = canonicalName;
		}

		public String getCanonicalName() {
			return msCanonicalName;
		}
	}
}
