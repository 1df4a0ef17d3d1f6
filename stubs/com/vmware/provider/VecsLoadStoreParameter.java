/*
 * Stand-in for the appliance's keystore provider's load parameter: the name of a store. The
 * provider (VecsProvider) is registered by the API service's Spring context; issue 7's VKS2 type
 * is not served, so KeyStoreManager.loadKeyStore still fails.
 */
package com.vmware.provider;

import java.security.KeyStore;

public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
	private final String msStoreName;

	public VecsLoadStoreParameter(String storeName) {
		msStoreName = storeName;
	}

	public String getStoreName() {
		return msStoreName;
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return null;
	}
}
