package com.vmware.observability.aap.authentication;

import static com.vmware.observability.network.BusRig.auth;
import static com.vmware.observability.network.BusRig.daemon;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.observability.network.BusRig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Subscriber whose password is the agent session id (AGENT_SESSION_ID, set by surefire) gets the
 * topics of its consumer row; a wrong password is refused and the connection closed.
 */
public class AAPAuthenticationPluginTest {
	private static BusRig rig;

	@BeforeClass
	public static void start() throws Exception {
		rig = new BusRig();
		rig.sql("INSERT INTO consumers(name, topics, status) VALUES('agent1', 'cpu', 1)");
		rig.start(auth(AAPAuthenticationPlugin.class.getName()),
				daemon("pub", "com.vmware.observability.network.regular.Publisher", "cpu", null,
						"[[\"setEndpoint\", \"127.0.0.1\", \"3211\"]]"),
				daemon("sub", "com.vmware.observability.network.regular.Subscriber", null, "metrics",
						"[[\"setEndpoint\", \"127.0.0.1\", \"3211\"], [\"setCredentials\", \"agent1\", \""
								+ System.getenv("AGENT_SESSION_ID") + "\"]]"));
	}

	@Test
	public void sessionIdAdmits() throws Exception {
		assertTrue(rig.await("cpu", "{\"aap\": 1}", 10000));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertNull(BusRig.loginAndReceive(3211, "{\"userName\": \"agent1\", \"password\": \"guess\"}", "cpu", "{\"aap\": 2}"));
	}
}
