package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;

import java.util.List;

/**
 * Client view of the com.vmware.appliance.observability.services interface. Each operation comes
 * in sync and async form, each with or without an invocation config.
 */
public interface Services extends Service, ServicesTypes {

    /**
     * Retrieves service summary for all observable services.
     */
    public List<ServicesTypes.Summary> list();

    public List<ServicesTypes.Summary> list(InvocationConfig invocationConfig);

    public void list(AsyncCallback<List<ServicesTypes.Summary>> asyncCallback);

    public void list(AsyncCallback<List<ServicesTypes.Summary>> asyncCallback, InvocationConfig invocationConfig);

    /**
     * Retrieves service info for the requested service.
     *
     * @throws com.vmware.vapi.std.errors.NotFound in case service not observable.
     */
    public ServicesTypes.Info get(String name);

    public ServicesTypes.Info get(String name, InvocationConfig invocationConfig);

    public void get(String name, AsyncCallback<ServicesTypes.Info> asyncCallback);

    public void get(String name, AsyncCallback<ServicesTypes.Info> asyncCallback, InvocationConfig invocationConfig);

    /**
     * Starts observations for the given service.
     */
    public void create(ServicesTypes.CreateSpec spec);

    public void create(ServicesTypes.CreateSpec spec, InvocationConfig invocationConfig);

    public void create(ServicesTypes.CreateSpec spec, AsyncCallback<Void> asyncCallback);

    public void create(ServicesTypes.CreateSpec spec, AsyncCallback<Void> asyncCallback, InvocationConfig invocationConfig);

    /**
     * Stops observations for the given service.
     */
    public void delete(String name);

    public void delete(String name, InvocationConfig invocationConfig);

    public void delete(String name, AsyncCallback<Void> asyncCallback);

    public void delete(String name, AsyncCallback<Void> asyncCallback, InvocationConfig invocationConfig);

    /**
     * Modify services configuration.
     */
    public void update(String name, ServicesTypes.Status status);

    public void update(String name, ServicesTypes.Status status, InvocationConfig invocationConfig);

    public void update(String name, ServicesTypes.Status status, AsyncCallback<Void> asyncCallback);

    public void update(String name, ServicesTypes.Status status, AsyncCallback<Void> asyncCallback,
                       InvocationConfig invocationConfig);
}
