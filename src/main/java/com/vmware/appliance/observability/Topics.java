/*
 * Declares the client view of a service with one list operation returning Summary values (from the
 * inherited TopicsTypes), in four overloads: blocking or callback-based, each with or without an
 * InvocationConfig.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;

public interface Topics extends com.vmware.vapi.bindings.Service, com.vmware.appliance.observability.TopicsTypes {

    public java.util.List<Summary> list();

    public java.util.List<Summary> list(InvocationConfig ctx);

    /**
     * The callback forms return nothing; the list arrives through the callback.
     */
    public void list(AsyncCallback<java.util.List<Summary>> callback);

    public void list(AsyncCallback<java.util.List<Summary>> callback, InvocationConfig ctx);

}
