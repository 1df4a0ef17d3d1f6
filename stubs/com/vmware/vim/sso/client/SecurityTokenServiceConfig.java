/* Stand-in for the single sign-on client library's token service settings. */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public class SecurityTokenServiceConfig {
	public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] signingCertificates, ExecutorService executor,
			HolderOfKeyConfig holderOfKey) {
	}

	public static class ConnectionConfig {
		public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String sslProtocol) {
		}
	}

	public static class HolderOfKeyConfig {
	}
}
