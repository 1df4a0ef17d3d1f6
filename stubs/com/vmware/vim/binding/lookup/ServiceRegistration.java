/* Stand-in for the host's lookup service: the registrations of services and their endpoints. */
package com.vmware.vim.binding.lookup;

import java.net.URI;
import java.util.Objects;

/**
 * Only list is declared in this stub, while the lookup service's registration also creates, gets,
 * updates and deletes registrations.
 */
public interface ServiceRegistration {
	Info[] list(Filter filter);

	class ServiceType {
		final String product;
		final String type;

		public ServiceType(String product, String type) {
			this.product = product;
			this.type = type;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof ServiceType && Objects.equals(product, ((ServiceType) obj).product)
					&& Objects.equals(type, ((ServiceType) obj).type);
		}

		@Override
		public int hashCode() {
			return Objects.hash(product, type);
		}

		@Override
		public String toString() {
			return product + ":" + type;
		}
	}

	/**
	 * This stub's filter selects by service type alone, while the lookup service's filter can also
	 * select by site and endpoint type.
	 */
	class Filter {
		public ServiceType serviceType;
	}

	class EndpointType {
		String protocol;
		String type;

		public EndpointType(String protocol, String type) {
			this.protocol = protocol;
			this.type = type;
		}

		public String getProtocol() {
			return protocol;
		}

		public String getType() {
			return type;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}
	}

	class Attribute {
		final String key;
		final String value;

		public Attribute(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	class Endpoint {
		public String[] sslTrust;
		EndpointType endpointType;
		URI url;
		Attribute[] endpointAttributes = new Attribute[0];

		public Endpoint(URI url, EndpointType endpointType) {
			this.url = url;
			this.endpointType = endpointType;
		}

		public EndpointType getEndpointType() {
			return endpointType;
		}

		public URI getUrl() {
			return url;
		}

		public void setUrl(URI url) {
			this.url = url;
		}

		public Attribute[] getEndpointAttributes() {
			return endpointAttributes;
		}

		@Override
		public String toString() {
			return endpointType.type + " " + url;
		}
	}

	class Info {
		String serviceId;
		ServiceType serviceType;
		Endpoint[] serviceEndpoints;

		public Info(String serviceId, ServiceType serviceType, Endpoint... serviceEndpoints) {
			this.serviceId = serviceId;
			this.serviceType = serviceType;
			this.serviceEndpoints = serviceEndpoints;
		}

		public Endpoint[] getServiceEndpoints() {
			return serviceEndpoints;
		}

		public String getServiceId() {
			return serviceId;
		}

		public ServiceType getServiceType() {
			return serviceType;
		}
	}
}
