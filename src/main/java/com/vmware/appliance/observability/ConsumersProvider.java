package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

/**
 * Interface for com.vmware.appliance.observability.consumers which a provider must implement. The
 * result or error of each method goes back through its async context.
 */
@ProviderFor(ConsumersApiInterface.class)
public interface ConsumersProvider extends Service, ConsumersTypes {

    public void list(AsyncContext<List<ConsumersTypes.Summary>> ctx);

    public void get(String name, AsyncContext<ConsumersTypes.Info> ctx);

    public void create(ConsumersTypes.CreateSpec spec, AsyncContext<Void> ctx);

    public void delete(String name, AsyncContext<Void> ctx);

    public void update(String name, ConsumersTypes.UpdateSpec spec, AsyncContext<Void> ctx);
}
