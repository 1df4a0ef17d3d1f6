/* Stand-in for the single sign-on client library's token service settings. */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public class SecurityTokenServiceConfig {
	private final HolderOfKeyConfig moHolderOfKey;

	/**
	 * Only the holder-of-key settings are kept here; the connection, signing certificates and
	 * executor are dropped, unlike the library, which uses them.
	 */
	public SecurityTokenServiceConfig(ConnectionConfig connection, X509Certificate[] signingCertificates, ExecutorService executor,
			HolderOfKeyConfig holderOfKey) {
		moHolderOfKey = holderOfKey;
	}

	public HolderOfKeyConfig getHolderOfKeyConfig() {
		return moHolderOfKey;
	}

	public static class ConnectionConfig {
		public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String sslProtocol) {
		}
	}

	/** The key and certificate that a solution proves itself with. */
	public static class HolderOfKeyConfig {
		private final X509Certificate moCertificate;

		/**
		 * The private key and key provider are dropped in this stub; only the certificate is kept.
		 */
		public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Object keyProvider) {
			moCertificate = certificate;
		}

		public X509Certificate getCertificate() {
			return moCertificate;
		}
	}
}
