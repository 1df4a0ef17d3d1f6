// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

/** The context of one call as a provider sees it. */
public interface InvocationContext {
	ExecutionContext getExecutionContext();
}
