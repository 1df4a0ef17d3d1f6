// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings.client;

/** Per-call settings; the in-process stand-in has none. */
public class InvocationConfig {
}
