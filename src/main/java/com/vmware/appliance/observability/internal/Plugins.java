package com.vmware.appliance.observability.internal;

import java.util.List;

/**
 * The <code>Plugins</code> interface provides methods to create and manage
 * telegraf plugin configuration.
 */


public interface Plugins extends com.vmware.vapi.bindings.Service,PluginsTypes {

    /**
     * Retrieve the names of the configured telegraf plugins.
     *
     * @return List of the names of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public List<String> listNames();

    /**
     * Retrieve the names of the configured telegraf plugins.
     *
     * @param ctx Invocation configuration
     * @return List of the names of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public List<String> listNames(com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Retrieve the names of the configured telegraf plugins.
     *
     * @param callback The callback to be invoked. The callback is given the list
     * 
     *     of the names of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void listNames(com.vmware.vapi.bindings.client.AsyncCallback<List<String>> callback);

    /**
     * Retrieve the names of the configured telegraf plugins.
     *
     * @param ctx Invocation configuration
     * @param callback The callback to be invoked. The callback is given the list of 
     * the names of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void listNames(com.vmware.vapi.bindings.client.AsyncCallback<List<String>> callback, com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Retrieve the summary of the configured telegraf plugins.
     *
     * @return List of the summary of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public List<PluginsTypes.Summary> list();

    /**
     * Retrieve the summary of the configured telegraf plugins.
     *
     * @param ctx Invocation configuration
     * @return List of the summary of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public List<PluginsTypes.Summary> list(com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Retrieve the summary of the configured telegraf plugins.
     *
     * @param callback The callback to be invoked. The callback is given the list of 
     * the summary of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void list(com.vmware.vapi.bindings.client.AsyncCallback<List<PluginsTypes.Summary>> callback);

    /**
     * Retrieve the summary of the configured telegraf plugins.
     *
     * @param ctx Invocation configuration
     * @param callback The callback to be invoked. The callback is given the list of 
     * the summary of the configured telegraf plugins.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void list(com.vmware.vapi.bindings.client.AsyncCallback<List<PluginsTypes.Summary>> callback, com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Retrieve the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @return Configuration of the named plugin.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public PluginsTypes.Info get(String name);

    /**
     * Retrieve the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param ctx Invocation configuration
     * @return Configuration of the named plugin.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public PluginsTypes.Info get(String name,
                                 com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Retrieve the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param callback The callback to be invoked. The callback is given the Plugin
     * 
     *     configuration of the named plugin.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void get(String name,
                    com.vmware.vapi.bindings.client.AsyncCallback<PluginsTypes.Info> callback);

    /**
     * Retrieve the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param ctx Invocation configuration
     * @param callback The callback to be invoked. The callback is given the Plugin 
     * configuration of the named plugin.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void get(String name,
                    com.vmware.vapi.bindings.client.AsyncCallback<PluginsTypes.Info> callback,
                    com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Create the configuration for a telegraf plugin.
     *
     * @param spec Information about the telegraf plugin to be created.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.AlreadyExists If there is already an existing configuration for
     *     the telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the new configuration of the telegraf plugin
     *     resulted in a change to some other plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>CreateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void create(PluginsTypes.CreateSpec spec);

    /**
     * Create the configuration for a telegraf plugin.
     *
     * @param spec Information about the telegraf plugin to be created.
     * @param ctx Invocation configuration
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.AlreadyExists If there is already an existing configuration for
     *     the telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the new configuration of the telegraf plugin
     *     resulted in a change to some other plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>CreateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void create(PluginsTypes.CreateSpec spec,
                       com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Create the configuration for a telegraf plugin.
     *
     * @param spec Information about the telegraf plugin to be created.
     * @param callback The callback to be invoked. There is no value for this
     *     callback.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.AlreadyExists If there is already an existing configuration for
     *     the telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the new configuration of the telegraf plugin
     *     resulted in a change to some other plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>CreateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void create(PluginsTypes.CreateSpec spec,
                       com.vmware.vapi.bindings.client.AsyncCallback<Void> callback);

    /**
     * Create the configuration for a telegraf plugin.
     *
     * @param spec Information about the telegraf plugin to be created.
     * @param ctx Invocation configuration
     * @param callback The callback to be invoked. There is no value for this 
     * callback.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.AlreadyExists If there is already an existing configuration for
     *     the telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the new configuration of the telegraf plugin
     *     resulted in a change to some other plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>CreateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void create(PluginsTypes.CreateSpec spec,
                       com.vmware.vapi.bindings.client.AsyncCallback<Void> callback,
                       com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Remove the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If there is no existing configuration for the named
     *     telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the removal of the configuration of the
     *     telegraf plugin resulted in a change to some other plugin's
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void delete(String name);

    /**
     * Remove the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param ctx Invocation configuration
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If there is no existing configuration for the named
     *     telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the removal of the configuration of the
     *     telegraf plugin resulted in a change to some other plugin's
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void delete(String name,
                       com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Remove the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param callback The callback to be invoked. There is no value for this
     *     callback.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If there is no existing configuration for the named
     *     telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the removal of the configuration of the
     *     telegraf plugin resulted in a change to some other plugin's
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void delete(String name,
                       com.vmware.vapi.bindings.client.AsyncCallback<Void> callback);

    /**
     * Remove the configuration information of the named telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param ctx Invocation configuration
     * @param callback The callback to be invoked. There is no value for this 
     * callback.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If there is no existing configuration for the named
     *     telegraf plugin.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If the removal of the configuration of the
     *     telegraf plugin resulted in a change to some other plugin's
     *     configuration.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void delete(String name,
                       com.vmware.vapi.bindings.client.AsyncCallback<Void> callback,
                       com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Update the configuration of an existing telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param spec Specification of configuration parameters for the configuration
     *     of the named telegraf plugin to be updated.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If a change to the configuration of the named
     *     telegraf plugin resulted in a change to some other telegraf
     *     plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>UpdateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void update(String name,
                       PluginsTypes.UpdateSpec spec);

    /**
     * Update the configuration of an existing telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param spec Specification of configuration parameters for the configuration
     *     of the named telegraf plugin to be updated.
     * @param ctx Invocation configuration
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If a change to the configuration of the named
     *     telegraf plugin resulted in a change to some other telegraf
     *     plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>UpdateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void update(String name,
                       PluginsTypes.UpdateSpec spec,
                       com.vmware.vapi.bindings.client.InvocationConfig ctx);

    /**
     * Update the configuration of an existing telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param spec Specification of configuration parameters for the configuration
     *     of the named telegraf plugin to be updated.
     * @param callback The callback to be invoked. There is no value for this
     *     callback.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If a change to the configuration of the named
     *     telegraf plugin resulted in a change to some other telegraf
     *     plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>UpdateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void update(String name,
                       PluginsTypes.UpdateSpec spec,
                       com.vmware.vapi.bindings.client.AsyncCallback<Void> callback);

    /**
     * Update the configuration of an existing telegraf plugin.
     *
     * @param name The name identifying the configuration of the telegraf plugin.
     * @param spec Specification of configuration parameters for the configuration
     *     of the named telegraf plugin to be updated.
     * @param ctx Invocation configuration
     * @param callback The callback to be invoked. There is no value for this 
     * callback.
     * @throws com.vmware.vapi.std.errors.Unauthorized If the caller is not authorized to perform the
     *     operation.
     * @throws com.vmware.vapi.std.errors.NotFound If the plugin named in the <code>nameutil.Name</code>;
     *     configuration.
     * @throws com.vmware.vapi.std.errors.ResourceBusy If a change to the configuration of the named
     *     telegraf plugin resulted in a change to some other telegraf
     *     plugin's configuration.
     * @throws com.vmware.vapi.std.errors.InvalidRequest If any property in the <code>UpdateSpec</code>
     *     is not valid.
     * @throws com.vmware.vapi.std.errors.InvalidArgument if {@param.name CreateSpec#name}
     * is a reserved name that cannot be used by the users for a plugin.
     * @throws com.vmware.vapi.std.errors.Error 
     */
    public void update(String name,
                       PluginsTypes.UpdateSpec spec,
                       com.vmware.vapi.bindings.client.AsyncCallback<Void> callback,
                       com.vmware.vapi.bindings.client.InvocationConfig ctx);
}
