// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.data.DataValue;

import java.util.Set;

/** A structure that may carry fields beyond the declared ones. */
public interface DynamicStructure extends Structure {
	void _setDynamicField(String fieldName, DataValue fieldValue);

	DataValue _getDynamicField(String fieldName);

	Set<String> _getDynamicFieldNames();
}
