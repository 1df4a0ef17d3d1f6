package com.vmware.observability.gateway.authn;

import static com.vmware.observability.network.BusRig.auth;
import static com.vmware.observability.network.BusRig.daemon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.observability.network.BusRig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway-vstats client logs in with the key the plugin wrote to its shared file, and gets the
 * topics of the gateway-vstats row that setupdb.sh adds; any other key is refused.
 */
public class SharedFileBasedAuthenticationPluginTest {

	@BeforeClass
	public static void start() throws Exception {
		new BusRig().start(auth(SharedFileBasedAuthenticationPlugin.class.getName()),
				daemon("pub", "com.vmware.observability.network.regular.Publisher", "collector", null,
						"[[\"setEndpoint\", \"127.0.0.1\", \"3212\"]]"));
	}

	@Test
	public void keyFromSharedFileAdmits() throws Exception {
		String key = new String(Files.readAllBytes(Paths.get("/var/vmware/aca/gateway-vstats/vstats.key")));
		assertEquals("{\"vstats\": 1}", BusRig.loginAndReceive(3212,
				"{\"userName\": \"gateway-vstats\", \"password\": \"" + key + "\"}", "collector", "{\"vstats\": 1}"));
	}

	@Test
	public void otherKeyIsRefused() throws Exception {
		assertNull(BusRig.loginAndReceive(3212, "{\"userName\": \"gateway-vstats\", \"password\": \"x\"}", "collector", "{\"vstats\": 2}"));
	}
}
