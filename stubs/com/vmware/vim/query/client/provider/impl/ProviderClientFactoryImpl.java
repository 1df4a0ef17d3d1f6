/* Stand-in for the host's query service client library: makes the in-process ProviderClient. */
package com.vmware.vim.query.client.provider.impl;

import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.provider.ProviderClient;

import java.net.URI;

public class ProviderClientFactoryImpl {
	public ProviderClient createClient(URI serviceUri, ClientFactory.Configuration configuration) {
		return new ProviderClient(configuration);
	}
}
