/*
 * Stand-in for the appliance's keystore provider (its certificate store service is not rebuilt):
 * the keystore type "VKS", whose stores (VecsKeyStore) are PKCS12 files of this machine.
 */
package com.vmware.provider;

import java.security.Provider;

public class VecsProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public VecsProvider() {
		super("VECS", "1.0", "Certificate stores of the appliance (stand-in)");
		put("KeyStore.VKS", VecsKeyStore.class.getName());
	}
}
