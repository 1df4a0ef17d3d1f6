/*
 * Declares the server-side counterpart of Topics, tied to TopicsApiInterface by the ProviderFor
 * annotation.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.AsyncContext;

@ProviderFor(com.vmware.appliance.observability.TopicsApiInterface.class)
public interface TopicsProvider extends com.vmware.vapi.bindings.Service, com.vmware.appliance.observability.TopicsTypes {

    /**
     * The provider delivers its result through ctx instead of returning it.
     */
    public void list(AsyncContext<java.util.List<Summary>> ctx);

}
