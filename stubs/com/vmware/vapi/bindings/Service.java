// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

/** Marker of an API service interface. */
public interface Service {
}
