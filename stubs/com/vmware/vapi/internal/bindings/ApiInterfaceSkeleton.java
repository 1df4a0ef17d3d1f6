// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Serves one API interface: hands each call to the registered operation of its name. */
public abstract class ApiInterfaceSkeleton implements ApiProvider {
	private final InterfaceIdentifier moIdentifier;
	private final TypeConverter moConverter;
	private final Map<String, ApiMethodSkeleton> moMethods = new HashMap<>();

	protected ApiInterfaceSkeleton(String ifaceId, TypeConverter converter) {
		moIdentifier = new InterfaceIdentifier(ifaceId);
		moConverter = converter;
	}

	public InterfaceIdentifier getIdentifier() {
		return moIdentifier;
	}

	public TypeConverter getTypeConverter() {
		return moConverter;
	}

	protected void registerMethod(ApiMethodSkeleton method) {
		moMethods.put(method.methodName(), method);
	}

	/** An instance of implClass, or when it is null of the class named defaultImplClassName. */
	protected static <T> T createImplInstance(Class<? extends T> implClass, String defaultImplClassName,
			Class<T> iface) {
		try {
			Class<?> cls = implClass != null ? implClass : Class.forName(defaultImplClassName);
			return iface.cast(cls.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create the provider " + defaultImplClassName, e);
		}
	}

	protected ErrorValue toErrorValue(RuntimeException error, ExecutionContext ctx) {
		return new ErrorValue(error);
	}

	static NotFound unknownOperation(String serviceId, String operationId) {
		return new NotFound(Collections.singletonList(new LocalizableMessage("vapi.method.unknown",
				"Unknown operation " + serviceId + "." + operationId, Collections.emptyList())), null);
	}

	/** An exception thrown out of an operation comes back as its error. */
	@Override
	public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
			AsyncHandle<MethodResult> asyncHandle) {
		ApiMethodSkeleton method = moIdentifier.getName().equals(serviceId) ? moMethods.get(operationId) : null;
		try {
			if (method == null) {
				throw unknownOperation(serviceId, operationId);
			}
			method.doInvoke(() -> ctx, (StructValue) input, asyncHandle);
		} catch (RuntimeException e) {
			asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(e, ctx)));
		}
	}
}
