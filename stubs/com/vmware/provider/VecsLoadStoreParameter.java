/*
 * Stand-in for the appliance's keystore provider's load parameter (the name of a store). No
 * provider of its keystore type is registered here, so loading such a store fails.
 */
package com.vmware.provider;

import java.security.KeyStore;

public class VecsLoadStoreParameter implements KeyStore.LoadStoreParameter {
	public VecsLoadStoreParameter(String storeName) {
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return null;
	}
}
