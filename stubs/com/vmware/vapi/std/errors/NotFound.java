// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

/** The named resource does not exist. */
public class NotFound extends Error {
	private static final long serialVersionUID = 1L;

	public NotFound(List<LocalizableMessage> messages, DataValue data) {
		super(messages, data);
	}
}
