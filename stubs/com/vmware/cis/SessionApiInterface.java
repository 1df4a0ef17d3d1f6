// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: in process, with the API runtime stand-in.
package com.vmware.cis;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.VoidType;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl;

import java.util.Collections;

/** The skeleton of the session service (com.vmware.cis.session): create, get and delete go to its provider. */
public class SessionApiInterface extends ApiInterfaceSkeleton {
	static final String ID = "com.vmware.cis.session";
	static final Type CREATE_OUTPUT = new StringType();
	static final Type DELETE_OUTPUT = new VoidType();

	private interface Call {
		void run(InvocationContext invocationContext, AsyncHandle<MethodResult> handle, ApiMethodSkeleton method);
	}

	public SessionApiInterface(SessionProvider impl) {
		super(ID, new TypeConverterImpl());
		registerMethod(method("create", CREATE_OUTPUT, (ic, handle, m) -> impl.create(
				new AsyncContextImpl<char[]>(getTypeConverter(), CREATE_OUTPUT, ic, handle, m))));
		registerMethod(method("get", SessionDefinitions.info, (ic, handle, m) -> impl.get(
				new AsyncContextImpl<SessionTypes.Info>(getTypeConverter(), SessionDefinitions.info, ic, handle, m))));
		registerMethod(method("delete", DELETE_OUTPUT, (ic, handle, m) -> impl.delete(
				new AsyncContextImpl<Void>(getTypeConverter(), DELETE_OUTPUT, ic, handle, m))));
	}

	/** Every operation of the service takes no input. */
	static StructType input(String operation) {
		return new StructType(ID + "." + operation, Collections.emptyMap(), null, null, false, null, null, null, null);
	}

	private ApiMethodSkeleton method(String name, Type output, Call call) {
		return new ApiMethodSkeleton(getIdentifier(), name, input(name), output, getTypeConverter(), Collections.emptyList(),
				MethodDefinition.TaskSupport.NONE) {
			@Override
			public void doInvoke(InvocationContext invocationContext, StructValue input, AsyncHandle<MethodResult> handle) {
				call.run(invocationContext, handle, this);
			}
		};
	}
}
