// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.protocol;

import java.util.Map;

/**
 * One step of the server's processing of a request's bytes; a step reports what it found in the
 * metadata map. The in-process server of this stand-in has no wire format and runs no such steps.
 */
public interface RequestProcessor {
	byte[] process(byte[] requestBytes, Map<String, Object> metadata, Request request);

	/** The request being processed. */
	interface Request {
	}
}
