// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/** The types of the standard errors, which the skeletons and stubs declare. */
public class StructDefinitions {
	public static final StructType error = errorType("error", Error.class);
	public static final StructType notFound = errorType("not_found", NotFound.class);
	public static final StructType invalidRequest = errorType("invalid_request", InvalidRequest.class);
	public static final StructType invalidArgument = errorType("invalid_argument", InvalidArgument.class);
	public static final StructType alreadyExists = errorType("already_exists", AlreadyExists.class);
	public static final StructType resourceBusy = errorType("resource_busy", ResourceBusy.class);
	public static final StructType unauthorized = errorType("unauthorized", Unauthorized.class);

	/**
	 * Every error type in this stub has just two fields, messages as a list of strings and data as
	 * an optional string, while vAPI describes messages as localizable message structures.
	 */
	private static StructType errorType(String name, Class<?> bindingClass) {
		Map<String, Type> fields = new LinkedHashMap<>();
		fields.put("messages", new ListType(new StringType()));
		fields.put("data", new OptionalType(new StringType()));
		return new StructType("com.vmware.vapi.std.errors." + name, fields, bindingClass, null, false, null, null, null, null);
	}
}
