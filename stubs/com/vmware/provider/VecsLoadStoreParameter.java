/*
 * Stand-in for the appliance's keystore provider's load parameter: the name of a store, which
 * VecsKeyStore opens.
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
