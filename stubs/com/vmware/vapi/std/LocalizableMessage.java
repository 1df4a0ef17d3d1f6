// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.std;

import java.util.List;

/** A message id and its text in the default language, built from the given arguments. */
public class LocalizableMessage {
	private final String msId;
	private final String msDefaultMessage;

	public LocalizableMessage(String id, String defaultMessage, List<String> args) {
		msId = id;
		msDefaultMessage = defaultMessage;
	}

	public String getId() {
		return msId;
	}

	public String getDefaultMessage() {
		return msDefaultMessage;
	}

	@Override
	public String toString() {
		return msDefaultMessage;
	}
}
