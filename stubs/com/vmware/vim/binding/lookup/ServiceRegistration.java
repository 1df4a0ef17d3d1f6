/* Stand-in for the host's lookup service: the registrations of services and their endpoints. */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public interface ServiceRegistration {
	Info[] list(Filter filter);

	class ServiceType {
	}

	class Filter {
		public ServiceType serviceType;
	}

	class EndpointType {
		String type;

		public String getType() {
			return type;
		}
	}

	class Endpoint {
		public String[] sslTrust;
		EndpointType endpointType;
		URI url;

		public EndpointType getEndpointType() {
			return endpointType;
		}

		public URI getUrl() {
			return url;
		}
	}

	class Info {
		String serviceId;
		Endpoint[] serviceEndpoints;

		public Endpoint[] getServiceEndpoints() {
			return serviceEndpoints;
		}

		public String getServiceId() {
			return serviceId;
		}
	}
}
