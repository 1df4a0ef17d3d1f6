/*
 * Stand-in for the single sign-on client library's token factory. It reads a SAML 2.0 assertion:
 * the subject from Subject/NameID ("name@domain"), the groups from the AttributeValues ("name@domain")
 * of the Attribute named "Groups", and the expiry from Conditions/@NotOnOrAfter.
 * It does not check the assertion's signature against the issuers' certificates: the sign-in
 * service is not rebuilt here.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultTokenFactory {
	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

	public static SamlToken createToken(String tokenXml, X509Certificate[] trustedRootCerts) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document assertion = factory.newDocumentBuilder().parse(new ByteArrayInputStream(tokenXml.getBytes(StandardCharsets.UTF_8)));
		Element nameId = (Element) assertion.getElementsByTagNameNS(SAML, "NameID").item(0);
		Element conditions = (Element) assertion.getElementsByTagNameNS(SAML, "Conditions").item(0);
		if (nameId == null || conditions == null || !conditions.hasAttribute("NotOnOrAfter")) {
			throw new InvalidTokenException("The assertion has no subject or no expiry");
		}
		List<PrincipalId> groups = new ArrayList<>();
		NodeList attributes = assertion.getElementsByTagNameNS(SAML, "Attribute");
		for (int i = 0; i < attributes.getLength(); i++) {
			if ("Groups".equals(((Element) attributes.item(i)).getAttribute("Name"))) {
				NodeList values = ((Element) attributes.item(i)).getElementsByTagNameNS(SAML, "AttributeValue");
				for (int j = 0; j < values.getLength(); j++) {
					groups.add(principal(values.item(j).getTextContent()));
				}
			}
		}
		return new SamlToken(principal(nameId.getTextContent()), groups, Date.from(Instant.parse(conditions.getAttribute("NotOnOrAfter"))));
	}

	private static PrincipalId principal(String text) {
		String name = text.trim();
		int at = name.lastIndexOf('@');
		return at < 0 ? new PrincipalId(name, null) : new PrincipalId(name.substring(0, at), name.substring(at + 1));
	}
}
