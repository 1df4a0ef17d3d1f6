// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

/** The request is malformed or not allowed in this state. */
public class InvalidRequest extends Error {
	private static final long serialVersionUID = 1L;

	public InvalidRequest(List<LocalizableMessage> messages, DataValue data) {
		super(messages, data);
	}
}
