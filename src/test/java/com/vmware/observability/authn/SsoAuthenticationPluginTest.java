/*
 * Starts a bus with the SSO authentication plugin, a plain publisher on port 3213 and one consumer
 * row. It builds SAML assertions with a chosen subject and expiry. It checks admission both
 * through a network login and by calling authenticate directly.
 */
package com.vmware.observability.authn;

import static com.vmware.observability.network.BusRig.auth;
import static com.vmware.observability.network.BusRig.daemon;
import static com.vmware.observability.network.BusRig.loginAndReceive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.observability.network.BusRig;

import java.time.Instant;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A client of the plain publisher logs in with {"token": "<XML-escaped SAML assertion>"}; the
 * consumer named by the assertion's subject gets its topics.
 */
public class SsoAuthenticationPluginTest {

	@BeforeClass
	public static void start() throws Exception {
		BusRig rig = new BusRig();
		rig.sql("INSERT INTO consumers(name, topics, status) VALUES('svc@vsphere.local', 'cpu', 1)");
		rig.start(auth(SsoAuthenticationPlugin.class.getName()), daemon("pub", "com.vmware.observability.network.regular.Publisher",
				"cpu", null, "[[\"setEndpoint\", \"127.0.0.1\", \"3213\"]]"));
	}

	/**
	 * Puts the subject in NameID and sets NotOnOrAfter to now plus secondsLeft, so a negative
	 * value gives an already expired assertion.
	 */
	static String token(String subject, long secondsLeft) {
		String assertion = String.format("<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\" Version=\"2.0\">"
				+ "<saml2:Issuer>https://sso.local</saml2:Issuer><saml2:Subject><saml2:NameID>%s</saml2:NameID></saml2:Subject>"
				+ "<saml2:Conditions NotOnOrAfter=\"%s\"/></saml2:Assertion>", subject, Instant.now().plusSeconds(secondsLeft));
		// escapeXml turns the assertion's quotes into entities, so the assertion can sit inside a
		// JSON string value.
		return "{\"token\": \"" + StringEscapeUtils.escapeXml(assertion) + "\"}";
	}

	@Test
	public void tokenOfAConsumerAdmits() throws Exception {
		assertEquals("{\"sso\": 1}", loginAndReceive(3213, token("Svc@vsphere.local", 600), "cpu", "{\"sso\": 1}"));
		assertNull(loginAndReceive(3213, token("svc@vsphere.local", -1), "cpu", "{\"sso\": 2}"));
		assertNull(loginAndReceive(3213, token("other@vsphere.local", 600), "cpu", "{\"sso\": 3}"));
	}

	@Test
	public void consumerNameFromSubject() throws Exception {
		SsoAuthenticationPlugin plugin = new SsoAuthenticationPlugin();
		// An upper-case domain still resolves. A vpxd-extension- subject gets a fixed topic list,
		// though this test inserts no row for it. A subject with no domain gives null.
		assertEquals("cpu", plugin.authenticate(token("svc@VSPHERE.LOCAL", 600)));
		assertEquals("collector,filesystem,ThreadStateTopic,observer,ResourceUsage,ServiceState,system,gw_span",
				plugin.authenticate(token("vpxd-extension-4f1c@vsphere.local", 600)));
		assertNull(plugin.authenticate(token("svc", 600)));
	}
}
