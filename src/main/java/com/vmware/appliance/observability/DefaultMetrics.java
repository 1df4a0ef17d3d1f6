package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;

import java.util.List;

/**
 * Observability metrics registry
 */
public interface DefaultMetrics extends Service, DefaultMetricsTypes {

    /**
     * List default metrics
     * 
     * @return {@link java.util.List}&lt;{@link com.vmware.appliance.observability.DefaultMetricsTypes.Summary}&gt;
     * 
     */
    public List<com.vmware.appliance.observability.DefaultMetricsTypes.Summary> list()
         ;
    /**
     * Same call as list(), with per-call invocation settings.
     */
    public List<com.vmware.appliance.observability.DefaultMetricsTypes.Summary> list(
          InvocationConfig invocationConfig__)
         ;
    /**
     * Asynchronous form. The result or failure is delivered to the callback instead of being
     * returned.
     */
    public void list(AsyncCallback<List<com.vmware.appliance.observability.DefaultMetricsTypes.Summary>> completionHandler__);
    public void list(AsyncCallback<List<com.vmware.appliance.observability.DefaultMetricsTypes.Summary>> completionHandler__, 
                         InvocationConfig invocationConfig__);

    /**
     * Get default metrics info
     * 
     * @param identifier identifier of the default metric
     * @return com.vmware.appliance.observability.DefaultMetricsTypes.Info
     * 
     */
    public com.vmware.appliance.observability.DefaultMetricsTypes.Info get(String identifier);
    /**
     * Same lookup, with per-call invocation settings.
     */
    public com.vmware.appliance.observability.DefaultMetricsTypes.Info get(String identifier, 
                                       InvocationConfig invocationConfig__);
    /**
     * Asynchronous form. The Info result is delivered to the callback.
     */
    public void get(String identifier, 
               AsyncCallback<com.vmware.appliance.observability.DefaultMetricsTypes.Info> completionHandler__);
    public void get(String identifier, 
               AsyncCallback<com.vmware.appliance.observability.DefaultMetricsTypes.Info> completionHandler__, 
               InvocationConfig invocationConfig__);

    /**
     * Update specified default metric
     * 
     * @param identifier identifier of the default metric
     * @param status status of the metric
     * 
     */
    public void update(String identifier, 
                       Status status)
        ;
    /**
     * Same update, with per-call invocation settings.
     */
    public void update(String identifier, 
                       Status status, 
                       InvocationConfig invocationConfig__)
        ;
    /**
     * Asynchronous form. The Void callback only signals completion or failure.
     */
    public void update(String identifier, 
                       Status status, 
                       AsyncCallback<Void> completionHandler__);
    public void update(String identifier, 
                       Status status, 
                       AsyncCallback<Void> completionHandler__, 
                       InvocationConfig invocationConfig__);
}
