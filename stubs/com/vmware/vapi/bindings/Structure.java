// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.data.StructValue;

/** A binding class of an API structure. */
public interface Structure {
	StructValue _getDataValue();

	void _validate();

	boolean _hasTypeNameOf(Class<? extends Structure> structClass);

	<T extends Structure> T _convertTo(Class<T> structClass);

	String _getCanonicalName();
}
