package com.vmware.observability.vapi.service.setup;

import com.vmware.vapi.dsig.json.SignatureException;
import com.vmware.vapi.protocol.RequestProcessor;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A request processor that forcibly refreshes the STS trust signing chain if a SignatureException is encountered.
 *
 */
public final class RetryOnInvalidSignatureProcessor implements RequestProcessor {
    private static final Log moLogger = LogFactory.getLog(RetryOnInvalidSignatureProcessor.class);

    // Request processor to delegate to
    private final RequestProcessor moProcessor;
    private final AdminStsTrustChain moStsTrustChain;

    /**
     * Create an instance of {@link RetryOnInvalidSignatureProcessor}.
     *
     * @param processor request processor to delegate to
     * @param stsCertManager STS trust chain to refresh on signature errors
     */
    public RetryOnInvalidSignatureProcessor(RequestProcessor processor,
                                      AdminStsTrustChain stsCertManager) {
        // These asserts run only with -ea. Without it, a null is accepted here and fails later in
        // process.
        assert (processor != null);
        assert (stsCertManager != null);

        moProcessor = processor;
        moStsTrustChain = stsCertManager;
    }

    @Override
    public byte[] process(byte[] requestBytes, Map<String, Object> metadata, Request request) {
        // first invocation
        moProcessor.process(requestBytes, metadata, request);
        if (!isInvalidSignatureExceptionPresent(metadata)) {
            // do nothing
            return requestBytes;
        }

        // Only one retry happens, after a forced refresh of the STS chain, and the result of the
        // retry is not checked again.
        moLogger.info("SignatureException caught during request processing. STS signing certs cache will be refreshed and "
                    + "process request will be retried.");

        // otherwise, forcibly refresh the STS trust chain and then try again
        moStsTrustChain.refetchStsCertChain();

        // retry
        moProcessor.process(requestBytes, metadata, request);

        return requestBytes;
    }

    /**
     * The error sits in a nested map under "security_processor_metadata", key "saml_error". A
     * missing nested map means false. A value of the wrong type throws a ClassCastException.
     */
    private static boolean isInvalidSignatureExceptionPresent(Map<String, Object> metadata) {
        assert (metadata != null);

        // if applicable error is set in metadata map, then it will be under the "security_processor_metadata" map,
        // which we need to retrieve first and look for the error under "saml_error" key within that map.
        @SuppressWarnings("unchecked")
        Map<String, Object> securityProcMetadata = (Map<String, Object>) metadata.get("security_processor_metadata");
        if (securityProcMetadata == null) {
            return false;
        }

        Exception error = (Exception) securityProcMetadata.get("saml_error");
        // This logs at info on every request, even when the error is null. A null error fails
        // instanceof and yields false.
        moLogger.info("Checking for SignatureException: ", error);
        return error instanceof SignatureException;
    }
}
