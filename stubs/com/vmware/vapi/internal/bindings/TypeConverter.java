// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.data.DataValue;

/** Turns Java values into data values of a type, and back. */
public interface TypeConverter {
	DataValue convertToVapi(Object value, Type type, ConversionContext ctx);

	Object convertToJava(DataValue value, Type type);

	/** The call a conversion belongs to. */
	class ConversionContext {
		private final ExecutionContext moExecutionContext;

		public ConversionContext(ExecutionContext executionContext) {
			moExecutionContext = executionContext;
		}
	}
}
