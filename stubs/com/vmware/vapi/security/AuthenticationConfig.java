// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.security;

/**
 * The runtime's per-operation authentication settings. Here it holds none: every operation takes
 * any scheme that one of the filter's handlers supports.
 */
public class AuthenticationConfig {
}
