// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.bindings;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Serves several interfaces in process: each call goes to the skeleton of its interface id. */
public class LocalApiProvider implements ApiProvider {
	private final Map<String, ApiInterfaceSkeleton> moInterfaces = new HashMap<>();

	/** Two skeletons of one interface id are refused. */
	public LocalApiProvider(List<ApiInterfaceSkeleton> interfaces) {
		for (ApiInterfaceSkeleton iface : interfaces) {
			if (moInterfaces.put(iface.getIdentifier().getName(), iface) != null) {
				throw new IllegalArgumentException("Interface served twice: " + iface.getIdentifier().getName());
			}
		}
	}

	@Override
	public void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
			AsyncHandle<MethodResult> asyncHandle) {
		ApiInterfaceSkeleton iface = moInterfaces.get(serviceId);
		if (iface == null) {
			asyncHandle.setResult(MethodResult.newErrorResult(
					new ErrorValue(ApiInterfaceSkeleton.unknownOperation(serviceId, operationId))));
			return;
		}
		iface.invoke(serviceId, operationId, input, ctx, asyncHandle);
	}
}
