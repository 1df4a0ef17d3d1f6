// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Base of the client stubs: sends a call to the API provider with the security context of the
 * stub configuration, and gives back the output, or throws the error the provider set.
 */
public abstract class Stub {
	protected final TypeConverter converter;
	protected final InterfaceIdentifier ifaceId;
	private final ApiProvider moApiProvider;
	private final StubConfigurationBase moConfig;

	protected Stub(ApiProvider apiProvider, TypeConverter typeConverter, InterfaceIdentifier ifaceId,
			StubConfigurationBase config) {
		this.converter = typeConverter != null ? typeConverter : new TypeConverterImpl();
		this.ifaceId = ifaceId;
		moApiProvider = apiProvider;
		moConfig = config;
	}

	@SuppressWarnings("unchecked")
	protected <T> T invokeMethod(MethodIdentifier method, StructValueBuilder input, StructType inputType,
			Type outputType, List<Type> errors, InvocationConfig invocationConfig) {
		try {
			return (T) call(method, input, outputType).join();
		} catch (CompletionException e) {
			throw (RuntimeException) e.getCause();
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> void invokeMethodAsync(MethodIdentifier method, StructValueBuilder input, StructType inputType,
			Type outputType, List<Type> errors, InvocationConfig invocationConfig, AsyncCallback<T> callback) {
		call(method, input, outputType).whenComplete((result, error) -> {
			if (error == null) {
				callback.onResult((T) result);
			} else {
				callback.onError((RuntimeException) (error instanceof CompletionException ? error.getCause() : error));
			}
		});
	}

	/** The first outcome the provider gives counts; a later one is dropped. */
	private CompletableFuture<Object> call(MethodIdentifier method, StructValueBuilder input, Type outputType) {
		CompletableFuture<Object> future = new CompletableFuture<>();
		moApiProvider.invoke(ifaceId.getName(), method.getName(), input.getStructValue(),
				new ExecutionContext(moConfig == null ? null : moConfig.getSecurityContext()),
				new AsyncHandle<MethodResult>() {
					@Override
					public void setResult(MethodResult result) {
						if (result.getError() != null) {
							future.completeExceptionally(result.getError().getError());
						} else {
							future.complete(converter.convertToJava(result.getOutput(), outputType));
						}
					}

					@Override
					public void setError(RuntimeException error) {
						future.completeExceptionally(error);
					}
				});
		return future;
	}
}
