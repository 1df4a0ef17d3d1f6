// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.authz;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The privileges each operation requires, from the properties it is given: the key
 * "interface.operation", else "interface", names a comma-separated list. An operation with no key
 * requires none.
 */
public class PrivilegeProvider {
	private Properties moPrivileges = new Properties();

	public void setPrivileges(Properties privileges) {
		moPrivileges = privileges;
	}

	public Map<ResourceIdentifier, Set<String>> getPrivileges(String serviceId, String operationId) {
		String privileges = moPrivileges.getProperty(serviceId + "." + operationId, moPrivileges.getProperty(serviceId));
		if (privileges == null) {
			return Collections.emptyMap();
		}
		return Collections.singletonMap(new ResourceIdentifier(serviceId + "." + operationId, true),
				new LinkedHashSet<>(Arrays.asList(privileges.trim().split("\\s*,\\s*"))));
	}
}
