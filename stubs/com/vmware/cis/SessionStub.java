// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: in process, with the API runtime stand-in.
package com.vmware.cis;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;

/**
 * The client of the session service. create() needs a configuration with a SAML token and answers
 * the session id; get() and delete() need one with that session id.
 */
public class SessionStub extends Stub {
	public SessionStub(ApiProvider apiProvider, StubConfigurationBase config) {
		super(apiProvider, null, new InterfaceIdentifier(SessionApiInterface.ID), config);
	}

	public char[] create() {
		return call("create", SessionApiInterface.CREATE_OUTPUT);
	}

	public SessionTypes.Info get() {
		return call("get", SessionDefinitions.info);
	}

	public void delete() {
		call("delete", SessionApiInterface.DELETE_OUTPUT);
	}

	private <T> T call(String operation, Type output) {
		return invokeMethod(new MethodIdentifier(ifaceId, operation),
				new StructValueBuilder(SessionApiInterface.input(operation), converter), SessionApiInterface.input(operation),
				output, null, null);
	}
}
