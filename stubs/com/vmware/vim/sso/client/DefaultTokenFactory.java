/*
 * Stand-in for the single sign-on client library's token factory. It reads a SAML 2.0 assertion:
 * the subject from Subject/NameID ("name@domain") and the expiry from Conditions/@NotOnOrAfter.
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
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
		String subject = nameId.getTextContent().trim();
		int at = subject.lastIndexOf('@');
		return new SamlToken(at < 0 ? new PrincipalId(subject, null) : new PrincipalId(subject.substring(0, at), subject.substring(at + 1)),
				Date.from(Instant.parse(conditions.getAttribute("NotOnOrAfter"))));
	}
}
