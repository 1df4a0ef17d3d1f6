package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.InvocationContext;

import java.util.List;

/**
 * Synchronous provider interface for the
 * com.vmware.appliance.observability.default_metrics API interface.
 */
@ProviderFor(DefaultMetricsSyncApiInterface.class)
public interface DefaultMetricsSyncProvider
        extends Service, DefaultMetricsTypes {

    /**
     * List defined default metrics.
     *
     * @param ctx Invocation context.
     *
     * @see DefaultMetricsSyncApiInterface.ListApiMethod
     */
    public List<DefaultMetricsTypes.Summary> list(InvocationContext ctx);

    /**
     * Get default metric.
     *
     * @param metric The metric name.
     * @param ctx Invocation context.
     *
     * @see DefaultMetricsSyncApiInterface.GetApiMethod
     */
    public DefaultMetricsTypes.Info get(String metric,
                                        InvocationContext ctx);

    /**
     * Update metrics status.
     *
     * @param metric The metric name.
     * @param status The state of the metric.
     * @param ctx Invocation context.
     *
     * @see DefaultMetricsSyncApiInterface.UpdateApiMethod
     */
    public void update(String metric,
                       DefaultMetricsTypes.Status status,
                       InvocationContext ctx);
}
