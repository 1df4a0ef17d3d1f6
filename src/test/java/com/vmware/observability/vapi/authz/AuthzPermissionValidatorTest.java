package com.vmware.observability.vapi.authz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.provider.VecsProvider;
import com.vmware.vapi.authz.ResourceIdentifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The privileges of all the resources of a call are collected, and any one of them that the user or
 * a group of the user holds grants the call; none granted, none required or no authorization
 * service denies it. Through the authorization service (its login and lookups) as the API uses it.
 */
public class AuthzPermissionValidatorTest {
	private static Map<ResourceIdentifier, Set<String>> required(String operationPrivilege, String otherPrivilege) {
		Map<ResourceIdentifier, Set<String>> map = new HashMap<>();
		map.put(new ResourceIdentifier("com.vmware.appliance.observability.services.update", true), Collections.singleton(operationPrivilege));
		map.put(new ResourceIdentifier("shell", false), Collections.singleton(otherPrivilege));
		return map;
	}

	@Test
	public void anyCollectedPrivilegeGrants() throws Exception {
		Path table = Files.createTempFile("privileges", ".properties");
		Files.write(table, "alice@vsphere.local = Observability.Read\nOperators@vsphere.local = Observability.Manage\n".getBytes());
		System.setProperty(AuthorizationServiceClient.TABLE_PROPERTY, table.toString());
		AuthzPermissionValidator validator = new AuthzPermissionValidator();
		validator.setAuthzServiceUtil(new AuthzServiceUtil());
		Set<String> operators = new HashSet<>(Collections.singleton("OPERATORS@VSPHERE.LOCAL"));

		// the certificate stores are not reachable until their provider is registered
		assertFalse(validator.validate("BOB@VSPHERE.LOCAL", operators, required("Observability.Manage", "Observability.Manage")));
		Security.addProvider(new VecsProvider());
		assertTrue(validator.validate("BOB@VSPHERE.LOCAL", operators, required("Observability.Manage", "Observability.Manage")));
		assertTrue(validator.validate("ALICE@VSPHERE.LOCAL", Collections.emptySet(), required("Observability.Manage", "Observability.Read")));
		assertFalse(validator.validate("ALICE@VSPHERE.LOCAL", Collections.emptySet(), required("Observability.Manage", "Observability.Manage")));
		assertFalse(validator.validate("ALICE@VSPHERE.LOCAL", Collections.emptySet(), Collections.emptyMap()));
	}
}
