// Stand-in for the API runtime (com.vmware.vapi), which no registry serves: in-process only, no wire format.
package com.vmware.vapi.config;

import com.vmware.vapi.core.ApiProvider;

/** Wraps the provider that a server serves in decorators, such as the security filters. */
public interface ApiDecoratorFactory {
	ApiProvider createDecorators(ApiProvider apiProvider);
}
