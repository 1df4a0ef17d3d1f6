// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;

/** The outcome of an operation: its output, or its error. */
public class MethodResult {
	private final DataValue moOutput;
	private final ErrorValue moError;

	private MethodResult(DataValue output, ErrorValue error) {
		moOutput = output;
		moError = error;
	}

	public static MethodResult newResult(DataValue output) {
		return new MethodResult(output, null);
	}

	public static MethodResult newErrorResult(ErrorValue error) {
		return new MethodResult(null, error);
	}

	public DataValue getOutput() {
		return moOutput;
	}

	public ErrorValue getError() {
		return moError;
	}
}
