// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.authz;

import java.util.Objects;

/** What a set of privileges guards: an operation ("interface.operation") or another resource. */
public final class ResourceIdentifier {
	private final String msId;
	private final boolean mbOperation;

	public ResourceIdentifier(String id, boolean operation) {
		msId = id;
		mbOperation = operation;
	}

	public String getId() {
		return msId;
	}

	public boolean isOperation() {
		return mbOperation;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ResourceIdentifier && msId.equals(((ResourceIdentifier) obj).msId)
				&& mbOperation == ((ResourceIdentifier) obj).mbOperation;
	}

	@Override
	public int hashCode() {
		return Objects.hash(msId, mbOperation);
	}
}
