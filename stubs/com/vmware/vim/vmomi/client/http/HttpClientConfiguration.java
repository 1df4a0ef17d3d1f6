/* Stand-in for the host's web service client's HTTP settings; the in-process clients read none. */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

public class HttpClientConfiguration {
	private final HttpConfiguration moHttpConfiguration = new HttpConfiguration();

	public HttpConfiguration getHttpConfiguration() {
		return moHttpConfiguration;
	}

	public static class Factory {
		public static HttpClientConfiguration newInstance() {
			return new HttpClientConfiguration();
		}
	}

	/** The settings of the connection; nothing connects here, so they are taken and not kept. */
	public static class HttpConfiguration {
		public void setTrustStore(KeyStore trustStore) {
		}

		public void setTimeoutMs(int timeoutMs) {
		}

		public void setInitializeSsl(boolean initializeSsl) {
		}
	}
}
