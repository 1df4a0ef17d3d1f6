/*
 * Stand-in for the host's query service client library: a client of the inventory service, which
 * serves the authorization service. In process: it connects to nothing.
 */
package com.vmware.vim.query.client.provider;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;

public class ProviderClient implements Client {
	private final ClientFactory.Configuration moConfiguration;
	private final QueryAuthenticationManager moAuthenticationManager = new QueryAuthenticationManager();

	public ProviderClient(ClientFactory.Configuration configuration) {
		moConfiguration = configuration;
	}

	@Override
	public QueryAuthenticationManager getAuthenticationManager() {
		return moAuthenticationManager;
	}

	public AuthorizationServiceClient newAuthorizationServiceClient(boolean reserved) {
		return new AuthorizationServiceClient(this);
	}

	/** Before a call: logs in through the configuration's strategy, as many times as it allows, or throws. */
	public void ensureLoggedIn() {
		for (int i = 0; !moAuthenticationManager.isLoggedIn() && i < moConfiguration.getAuthenticationStrategy().getMaxLoginAttempts(); i++) {
			moConfiguration.getAuthenticationStrategy().login(this);
		}
		if (!moAuthenticationManager.isLoggedIn()) {
			throw new IllegalStateException("Not logged in to the query service");
		}
	}

	public void close() {
		moAuthenticationManager.logout();
	}
}
