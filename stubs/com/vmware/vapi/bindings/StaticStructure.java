// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;

/** A structure with a declared type. */
public interface StaticStructure extends DynamicStructure {
	StructType _getType();
}
