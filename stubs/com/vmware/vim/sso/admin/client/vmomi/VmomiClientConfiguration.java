/* Stand-in for the single sign-on admin client library's connection settings. */
package com.vmware.vim.sso.admin.client.vmomi;

import java.net.URI;
import java.security.KeyStore;

public class VmomiClientConfiguration {
	public enum Version {
		Version2, Version3_5
	}

	public static class SslConfiguration {
		public SslConfiguration(Object keyManager, KeyStore trustStore, Object hostnameVerifier) {
		}
	}

	/**
	 * This builder keeps none of its arguments, and createConfig returns an empty configuration,
	 * unlike the library, which carries them.
	 */
	public static class Builder {
		public Builder(URI serverUri, Version version) {
		}

		public Builder setSslConfiguration(SslConfiguration ssl) {
			return this;
		}

		public VmomiClientConfiguration createConfig() {
			return new VmomiClientConfiguration();
		}
	}
}
