// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.internal.data;

/** A rule over a structure's fields; no generated structure declares one. */
public interface ConstraintValidator {
}
