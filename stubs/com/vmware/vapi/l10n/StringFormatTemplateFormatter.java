// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.l10n;

import java.util.List;

/** Fills a java.util.Formatter template with the message arguments. */
public class StringFormatTemplateFormatter {
	public String format(String template, List<String> args) {
		return String.format(template, args.toArray());
	}
}
