package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.Service;

/**
 * Interface for com.vmware.appliance.observability.services which a provider must implement.
 */
@com.vmware.vapi.bindings.annotation.ProviderFor(ServicesApiInterface.class)
public interface ServicesProvider extends Service, ServicesTypes {

    /**
     * Retrieves service summary for all observable services.
     *
     * @param _ctx Async context
     */
    public void list(
            com.vmware.vapi.bindings.server.AsyncContext<java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary>> _ctx);

    /**
     * Retrieves service info for the requested service.
     *
     * @param name Service name.
     * @param _ctx Async context
     */
    public void get(
            java.lang.String name,
            com.vmware.vapi.bindings.server.AsyncContext<com.vmware.appliance.observability.ServicesTypes.Info> _ctx);

    /**
     * Starts observations for the given service.
     *
     * @param spec Creation spec.
     * @param _ctx Async context
     */
    public void create(
            com.vmware.appliance.observability.ServicesTypes.CreateSpec spec,
            com.vmware.vapi.bindings.server.AsyncContext<java.lang.Void> _ctx);

    /**
     * Stops observations for the given service.
     *
     * @param name Service name.
     * @param _ctx Async context
     */
    public void delete(
            java.lang.String name,
            com.vmware.vapi.bindings.server.AsyncContext<java.lang.Void> _ctx);

    /**
     * Modify services configuration.
     *
     * @param name Service name.
     * @param status New status.
     * @param _ctx Async context
     */
    public void update(
            java.lang.String name,
            com.vmware.appliance.observability.ServicesTypes.Status status,
            com.vmware.vapi.bindings.server.AsyncContext<java.lang.Void> _ctx);
}
