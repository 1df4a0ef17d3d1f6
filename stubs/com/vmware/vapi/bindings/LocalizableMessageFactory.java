// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.bindings;

import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/** Builds messages from the templates of a resource bundle. */
public class LocalizableMessageFactory {
	private final ResourceBundle moBundle;
	private final StringFormatTemplateFormatter moFormatter;

	public LocalizableMessageFactory(ResourceBundle bundle, StringFormatTemplateFormatter formatter) {
		moBundle = bundle;
		moFormatter = formatter;
	}

	/** The template of id, formatted with args; a missing id throws MissingResourceException. */
	public LocalizableMessage getLocalizableMessage(String id, String... args) {
		List<String> argList = Arrays.asList(args);
		return new LocalizableMessage(id, moFormatter.format(moBundle.getString(id), argList), argList);
	}
}
