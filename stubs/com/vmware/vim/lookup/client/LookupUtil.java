/*
 * Stand-in for the host's lookup service client library. The lookup service is not rebuilt: the
 * service registration it hands out, in process, has no registered services.
 */
package com.vmware.vim.lookup.client;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

public class LookupUtil {
	public static ServiceRegistration.Filter typeFilter(ServiceRegistration.ServiceType type) {
		ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
		filter.serviceType = type;
		return filter;
	}

	public static Client createVmomiClient(URI lookupUri, KeyStore trustStore, Object configuration) throws URISyntaxException {
		return new Client();
	}

	public static <T> T createStub(Client client, Class<T> type, String name) {
		ServiceRegistration registration = filter -> new ServiceRegistration.Info[0];
		return type.cast(registration);
	}
}
