package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.InvocationContext;

import java.util.List;

/**
 * This interface defines the methods that must be implemented by a provider of
 * the plugins service.
 * 
 */
@ProviderFor(PluginsSyncApiInterface.class)
public interface PluginsSyncProvider extends Service, PluginsTypes {

    /**
     * List plugin names
     * 
     * @param cis_ctx Injected context
     */
    List<String> listNames( InvocationContext cis_ctx
    );

    /**
     * List plugins
     * 
     * @param cis_ctx Injected context
     */
    List<PluginsTypes.Summary> list( InvocationContext cis_ctx
    );

    /**
     * Get information about a plugin
     * 
     * @param name Name of a plugin
     * @param cis_ctx Injected context
     */
    PluginsTypes.Info get(
            String name, InvocationContext cis_ctx
    );

    /**
     * Register a plugin
     * 
     * @param spec Registration specification for the plugin
     * @param cis_ctx Injected context
     */
    void create(
            PluginsTypes.CreateSpec spec, InvocationContext cis_ctx
    );

    /**
     * Unregister a plugin
     * 
     * @param name Name of a plugin
     * @param cis_ctx Injected context
     */
    void delete(
            String name, InvocationContext cis_ctx
    );

    /**
     * Edit a plugin
     * 
     * @param name Name of a plugin
     * @param spec Update specification for the plugin
     * @param cis_ctx Injected context
     */
    void update(
            String name, PluginsTypes.UpdateSpec spec, InvocationContext cis_ctx
    );
}
