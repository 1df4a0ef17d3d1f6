package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

/**
 * Provider interface for the
 * com.vmware.appliance.observability.default_metrics API interface.
 *
 * @see DefaultMetrics
 */
@ProviderFor(DefaultMetricsApiInterface.class)
public interface DefaultMetricsProvider
        extends Service, DefaultMetricsTypes {

    /**
     * List defined default metrics.
     *
     * @param ac Asynchronous context.
     *
     * @see DefaultMetricsApiInterface.ListApiMethod
     */
    public void list(AsyncContext<List<DefaultMetricsTypes.Summary>> ac);

    /**
     * Get default metric.
     *
     * @param metric The metric name.
     * @param ac Asynchronous context.
     *
     * @see DefaultMetricsApiInterface.GetApiMethod
     */
    public void get(String metric,
                    AsyncContext<DefaultMetricsTypes.Info> ac);

    /**
     * Update metrics status.
     *
     * @param metric The metric name.
     * @param status The state of the metric.
     * @param ac Asynchronous context.
     *
     * @see DefaultMetricsApiInterface.UpdateApiMethod
     */
    public void update(String metric,
                       DefaultMetricsTypes.Status status,
                       AsyncContext<Void> ac);
}
