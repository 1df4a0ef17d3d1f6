// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext.SecurityContext;
import com.vmware.vapi.security.AuthenticationFilter;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.client.DefaultTokenFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the security context a client sends (a SAML token, or a session id) and reads it on the
 * server side. The token travels as its XML and is read by the single sign-on stand-in.
 */
public class SecurityContextFactory {
	public static final String SAML_BEARER_TOKEN = "com.vmware.vapi.std.security.saml_bearer_token";
	public static final String SAML_HOK_TOKEN = "com.vmware.vapi.std.security.saml_hok_token";
	public static final String SESSION_ID = "com.vmware.vapi.std.security.session_id";
	private static final String TOKEN_PROPERTY = "saml_token";
	private static final String SESSION_PROPERTY = "session_id";

	public static SecurityContext createSamlSecurityContext(String tokenXml) {
		return context(SAML_BEARER_TOKEN, TOKEN_PROPERTY, tokenXml);
	}

	public static SecurityContext createSessionSecurityContext(char[] sessionId) {
		return context(SESSION_ID, SESSION_PROPERTY, sessionId);
	}

	private static SecurityContext context(String scheme, String key, Object value) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(AuthenticationFilter.SCHEME_ID, scheme);
		properties.put(key, value);
		return properties::get;
	}

	/** The token is null when the context has none, or one that is not a readable assertion. */
	public static SamlAuthenticationData parseSamlSecurityContext(SecurityContext ctx) {
		Object xml = ctx == null ? null : ctx.getProperty(TOKEN_PROPERTY);
		try {
			return new SamlAuthenticationData(xml == null ? null : DefaultTokenFactory.createToken((String) xml, null));
		} catch (Exception e) {
			return new SamlAuthenticationData(null);
		}
	}

	/** Null when the context has no session id. */
	public static SessionSecurityContext parseSessionSecurityContext(SecurityContext ctx) {
		char[] sessionId = ctx == null ? null : (char[]) ctx.getProperty(SESSION_PROPERTY);
		return sessionId == null ? null : () -> sessionId;
	}
}
