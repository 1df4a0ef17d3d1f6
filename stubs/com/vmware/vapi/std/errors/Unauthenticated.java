// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;

/** The caller's credentials are missing or were refused. */
public class Unauthenticated extends Error {
	private static final long serialVersionUID = 1L;

	public Unauthenticated(List<LocalizableMessage> messages, DataValue data) {
		super(messages, data);
	}
}
