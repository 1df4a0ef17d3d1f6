// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: only the type definitions the code names.
package com.vmware.cis;

import com.vmware.vapi.bindings.type.StructType;

import java.util.Collections;

/** The task query types; no operation of the project takes them. */
public class TasksDefinitions {
	public static final StructType getSpec = new StructType("com.vmware.cis.tasks.get_spec",
			Collections.emptyMap(), null, null, false, null, null, null, null);
	public static final StructType filterSpec = new StructType("com.vmware.cis.tasks.filter_spec",
			Collections.emptyMap(), null, null, false, null, null, null, null);
}
