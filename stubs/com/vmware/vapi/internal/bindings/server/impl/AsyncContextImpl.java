// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings.server.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverter;

/** The context a skeleton gives its provider: the provider's result or error goes to the caller's handle. */
public class AsyncContextImpl<T> implements AsyncContext<T> {
	private final TypeConverter moConverter;
	private final Type moOutputType;
	private final InvocationContext moInvocationContext;
	private final AsyncHandle<MethodResult> moHandle;

	public AsyncContextImpl(TypeConverter converter, Type outputType, InvocationContext invocationContext,
			AsyncHandle<MethodResult> handle, ApiMethodSkeleton method) {
		moConverter = converter;
		moOutputType = outputType;
		moInvocationContext = invocationContext;
		moHandle = handle;
	}

	@Override
	public void setResult(T result) {
		moHandle.setResult(MethodResult.newResult(moConverter.convertToVapi(result, moOutputType,
				new TypeConverter.ConversionContext(moInvocationContext.getExecutionContext()))));
	}

	@Override
	public void setError(RuntimeException error) {
		moHandle.setResult(MethodResult.newErrorResult(new ErrorValue(error)));
	}

	@Override
	public InvocationContext getInvocationContext() {
		return moInvocationContext;
	}
}
