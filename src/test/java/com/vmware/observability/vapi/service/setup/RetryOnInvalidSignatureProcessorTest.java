/*
 * Checks that RetryOnInvalidSignatureProcessor reruns the wrapped processor after one trust-chain
 * refetch when the first run leaves a SignatureException under saml_error in the security
 * processor metadata, and does not rerun it for another exception or for none. The stub processor
 * and the subclassed trust chain append to one shared step list, so each case is judged by the
 * order of its checks and refetches.
 */
package com.vmware.observability.vapi.service.setup;

import static org.junit.Assert.assertEquals;

import com.vmware.vapi.dsig.json.SignatureException;
import com.vmware.vapi.protocol.RequestProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * A request whose token signature fails the check is checked once more, after the STS trust chain
 * is fetched anew; any other outcome is not retried.
 */
public class RetryOnInvalidSignatureProcessorTest {
	private static List<String> process(RuntimeException firstError) {
		List<String> steps = new ArrayList<>();
		AdminStsTrustChain chain = new AdminStsTrustChain() {
			@Override
			public synchronized void refetchStsCertChain() {
				steps.add("refetch");
				super.refetchStsCertChain();
			}
		};
		RequestProcessor check = (bytes, metadata, request) -> {
			steps.add("check");
			// Only the first call, when the list holds one step, reports firstError; a rerun gets
			// an empty map and so has no error to react to.
			metadata.put("security_processor_metadata", steps.size() == 1
					? Collections.singletonMap("saml_error", firstError) : new HashMap<>());
			return bytes;
		};
		new RetryOnInvalidSignatureProcessor(check, chain).process(new byte[0], new HashMap<>(), null);
		return steps;
	}

	@Test
	public void retriesOnceWithAFreshTrustChain() {
		assertEquals(Arrays.asList("check", "refetch", "check"), process(new SignatureException("signature does not verify")));
		assertEquals(Arrays.asList("check"), process(new IllegalStateException("token expired")));
		assertEquals(Arrays.asList("check"), process(null));
	}
}
