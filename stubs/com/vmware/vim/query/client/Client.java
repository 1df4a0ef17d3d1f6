/* Stand-in for the host's query service client library (in process; see provider.ProviderClient). */
package com.vmware.vim.query.client;

public interface Client {
	QueryAuthenticationManager getAuthenticationManager();
}
