// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;

import java.util.List;

/**
 * One operation of a skeleton. It declares no getIdentifier() or getTypeConverter(): the
 * generated subclasses call those of their enclosing skeleton, unqualified, in super(...).
 */
public abstract class ApiMethodSkeleton {
	private final String msName;

	public ApiMethodSkeleton(InterfaceIdentifier iface, String name, StructType inputType, Type outputType,
			TypeConverter converter, List<Type> errors, MethodDefinition.TaskSupport taskSupport) {
		msName = name;
	}

	String methodName() {
		return msName;
	}

	public abstract void doInvoke(InvocationContext invocationContext, StructValue input,
			AsyncHandle<MethodResult> asyncHandle);
}
