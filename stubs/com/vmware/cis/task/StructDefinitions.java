// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: only the type definitions the code names.
package com.vmware.cis.task;

import com.vmware.vapi.bindings.type.StructType;

import java.util.Collections;

/** The task types; no operation of the project returns a task. */
public class StructDefinitions {
	public static final StructType progress = new StructType("com.vmware.cis.task.progress",
			Collections.emptyMap(), null, null, false, null, null, null, null);
	public static final StructType commonInfo = new StructType("com.vmware.cis.task.common_info",
			Collections.emptyMap(), null, null, false, null, null, null, null);
	public static final StructType info = new StructType("com.vmware.cis.task.info",
			Collections.emptyMap(), null, null, false, null, null, null, null);
}
