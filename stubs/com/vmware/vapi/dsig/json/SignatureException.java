// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.dsig.json;

/** A token's signature did not verify against the trust chain. */
public class SignatureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SignatureException(String message) {
		super(message);
	}
}
