// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.authz;

import java.util.Map;
import java.util.Set;

/** Decides whether a user, with the user's groups, holds the privileges the resources of a call require. */
public interface PermissionValidator {
	boolean validate(String userName, Set<String> groups, Map<ResourceIdentifier, Set<String>> privileges);
}
