// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;

/** Makes the client stub of a service interface X (the class XStub beside it) over one provider. */
public class StubFactory {
	private final ApiProvider moApiProvider;

	public StubFactory(ApiProvider apiProvider) {
		moApiProvider = apiProvider;
	}

	public <T extends Service> T createStub(Class<T> iface, StubConfiguration config) {
		try {
			Class<?> stubClass = Class.forName(iface.getName() + "Stub");
			return iface.cast(stubClass.getConstructor(ApiProvider.class, StubConfigurationBase.class)
					.newInstance(moApiProvider, config));
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No stub for " + iface.getName(), e);
		}
	}
}
