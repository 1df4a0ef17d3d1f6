// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.dsig.json;

import java.security.cert.X509Certificate;

/** The certificates that token signatures are checked against. */
public interface StsTrustChain {
	X509Certificate[] getStsTrustChain();
}
