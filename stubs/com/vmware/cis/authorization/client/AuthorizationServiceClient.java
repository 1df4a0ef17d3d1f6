/*
 * Stand-in for the host's authorization service and its client, which are not rebuilt. It answers
 * from a table of users and groups and the global privileges they hold: the properties file named
 * by the system property "authz.privileges.file" (default /etc/vmware/authz/privileges.properties),
 * lines "name@domain = Privilege,Privilege", names matched without regard to case, read on every
 * call. Its query client must be logged in first.
 */
package com.vmware.cis.authorization.client;

import com.vmware.vim.query.client.provider.ProviderClient;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class AuthorizationServiceClient {
	public static final String TABLE_PROPERTY = "authz.privileges.file";
	private final ProviderClient moClient;

	public AuthorizationServiceClient(ProviderClient client) {
		moClient = client;
	}

	public void init() {
	}

	public void shutDown() {
	}

	/** True when the user and the user's groups together hold every one of the privileges. */
	public boolean hasGlobalPrivileges(String user, Set<String> groups, Set<String> privileges) throws Exception {
		moClient.ensureLoggedIn();
		Properties table = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty(TABLE_PROPERTY,
				"/etc/vmware/authz/privileges.properties")))) {
			table.load(reader);
		}
		Set<String> principals = new HashSet<>(groups);
		principals.add(user);
		Set<String> held = new HashSet<>();
		for (String principal : table.stringPropertyNames()) {
			if (principals.stream().anyMatch(principal::equalsIgnoreCase)) {
				held.addAll(Arrays.asList(table.getProperty(principal).trim().split("\\s*,\\s*")));
			}
		}
		return held.containsAll(privileges);
	}
}
