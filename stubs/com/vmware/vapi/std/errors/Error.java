// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.List;
import java.util.stream.Collectors;

/** The standard API error; its text is its messages. The callers give no data with it. */
public class Error extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public Error(List<LocalizableMessage> messages, DataValue data) {
		super(messages.stream().map(LocalizableMessage::getDefaultMessage).collect(Collectors.joining("; ")));
	}
}
