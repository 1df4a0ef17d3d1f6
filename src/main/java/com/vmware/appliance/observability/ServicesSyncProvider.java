package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.server.InvocationContext;

import java.util.List;

/**
 * Synchronous interface skeleton for service <b>com.vmware.appliance.observability.services</b> 
 * used by the server-side internal class {@link ServicesSyncApiInterface}.
 * 
 * This interface is usually, but not necessarily, implemented to be registered with the server runtime to handle
 * incoming service calls.
 */
@com.vmware.vapi.bindings.annotation.ProviderFor(ServicesSyncApiInterface.class)
public interface ServicesSyncProvider extends com.vmware.vapi.bindings.Service, ServicesTypes {

    /**
     * <p>Lists all registered services.
     *
     * @return A list of summary documents for all services.
     */
    public List<ServicesTypes.Summary> list(InvocationContext invocationContext);

    /**
     * <p>Fetch service and check health status.
     * @param name Name of observable target service.
     * @return Service object with status (whether is healthy or not).
     * @throws com.vmware.vapi.std.errors.NotFound 
     *     Observable target service not found.
     * 
     */
    public ServicesTypes.Info get(String name, InvocationContext invocationContext);

    /**
     * <p>Registers a new service.
     * @param spec Create specification.
     */
    public void create(ServicesTypes.CreateSpec spec, InvocationContext invocationContext);

    /**
     * <p>Removes given service from list without notifying it.
     * @param name Name of observable target service.
     */
    public void delete(String name, InvocationContext invocationContext);

    /**
     * <p>Update service status.
     * @param name Name of observable target service.
     * @param status New status.
     */
    public void update(String name, ServicesTypes.Status status, InvocationContext invocationContext);
}
