// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

/** Carries one call of an operation of an interface to whoever serves it. */
public interface ApiProvider {
	void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
			AsyncHandle<MethodResult> asyncHandle);
}
