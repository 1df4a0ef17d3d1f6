// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

/** Only its task-support kinds are used. */
public class MethodDefinition {
	public enum TaskSupport {
		NONE
	}
}
