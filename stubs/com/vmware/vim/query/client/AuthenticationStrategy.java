/* Stand-in for the host's query service client library (in process; see provider.ProviderClient). */
package com.vmware.vim.query.client;

/** How a client logs in when a call finds it logged out, and how many times it tries. */
public interface AuthenticationStrategy {
	int getMaxLoginAttempts();

	void login(Client client);
}
