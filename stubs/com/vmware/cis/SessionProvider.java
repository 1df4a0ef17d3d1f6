// Stand-in for the platform bindings (com.vmware.cis), which no registry serves: in process, with the API runtime stand-in.
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.server.AsyncContext;

/** The session service a platform service implements: log in with a token, ask who, log out. */
public interface SessionProvider extends Service {
	void create(AsyncContext<char[]> ctx);

	void delete(AsyncContext<Void> ctx);

	void get(AsyncContext<SessionTypes.Info> ctx);
}
