/*
 * The server-side contract that PluginsApiInterface calls into. Each method mirrors a Plugins
 * client operation, but instead of returning a value it receives an AsyncContext, and the result
 * or error goes back through that context.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.annotation.ProviderFor;

import java.util.List;

/**
 * Ties this provider contract to PluginsApiInterface, the dispatch class that calls it.
 */
@ProviderFor(value=PluginsApiInterface.class)
public interface PluginsProvider extends com.vmware.vapi.bindings.Service,
                                         PluginsTypes {
    public void listNames(com.vmware.vapi.bindings.server.AsyncContext<List<String>> _ctx);
    public void list(com.vmware.vapi.bindings.server.AsyncContext<List<PluginsTypes.Summary>> _ctx);
    public void get(String name,
                    com.vmware.vapi.bindings.server.AsyncContext<PluginsTypes.Info> _ctx);
    public void create(PluginsTypes.CreateSpec spec,
                       com.vmware.vapi.bindings.server.AsyncContext<Void> _ctx);
    public void delete(String name,
                       com.vmware.vapi.bindings.server.AsyncContext<Void> _ctx);
    public void update(String name,
                       PluginsTypes.UpdateSpec spec,
                       com.vmware.vapi.bindings.server.AsyncContext<Void> _ctx);
}
