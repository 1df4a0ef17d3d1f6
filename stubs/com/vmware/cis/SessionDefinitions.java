// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: only the type definitions the code names.
package com.vmware.cis;

import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/** The type of a session's info: its user and its times. */
public class SessionDefinitions {
	public static final StructType info = infoType();

	private static StructType infoType() {
		Map<String, Type> fields = new LinkedHashMap<>();
		fields.put("user", new StringType());
		fields.put("created_time", new StringType());
		fields.put("last_accessed_time", new StringType());
		return new StructType("com.vmware.cis.session.info", fields, null, null, false, null, null, null, null);
	}
}
