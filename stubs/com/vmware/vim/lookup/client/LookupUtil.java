/*
 * Stand-in for the host's lookup service client library. The lookup service is not rebuilt: the
 * service registration it hands out, in process, lists the host's services that the other
 * stand-ins serve in process (single sign-on and the inventory/authorization service), at local
 * addresses that nothing connects to.
 */
package com.vmware.vim.lookup.client;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.lookup.client.tool.util.Version;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;

public class LookupUtil {
	public static ServiceRegistration.Filter typeFilter(ServiceRegistration.ServiceType type) {
		ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
		filter.serviceType = type;
		return filter;
	}

	public static Client createVmomiClient(URI lookupUri, KeyStore trustStore, Object configuration) throws URISyntaxException {
		return new Client();
	}

	public static Client createVmomiClient(URI lookupUri, HttpClientConfiguration configuration, boolean ssl, Version version) {
		return new Client();
	}

	/** The registrations that match the filter's service type (all of them when it names none). */
	public static <T> T createStub(Client client, Class<T> type, String name) {
		ServiceRegistration registration = filter -> Arrays.stream(registrations())
				.filter(info -> filter == null || filter.serviceType == null || filter.serviceType.equals(info.getServiceType()))
				.toArray(Info[]::new);
		return type.cast(registration);
	}

	private static Info[] registrations() {
		return new Info[] {
				new Info("sso", ServiceTypes.SSO,
						endpoint("http://localhost:1080/sso-adminserver/sdk", EndpointTypes.SSO_ADMIN),
						endpoint("http://localhost:1080/sts/STSService", EndpointTypes.SSO_STS)),
				new Info("inventory", ServiceTypes.IS,
						new Endpoint(URI.create("http://localhost:10080/invsvc/vmomi/sdk"), new EndpointType("http", "com.vmware.cis.inventory"))) };
	}

	private static Endpoint endpoint(String url, EndpointType type) {
		return new Endpoint(URI.create(url), new EndpointType(type.getProtocol(), type.getType()));
	}
}
