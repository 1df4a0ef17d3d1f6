/* Stand-in for the host's query service client library (in process; see provider.ProviderClient). */
package com.vmware.vim.query.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

public interface ClientFactory {
	/** What a client is made with. */
	interface Configuration {
		Class<?> getVersion();

		HttpClientConfiguration getClientConfig();

		AuthenticationStrategy getAuthenticationStrategy();
	}
}
