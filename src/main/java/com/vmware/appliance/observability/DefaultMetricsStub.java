package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.std.errors.StructDefinitions;

import java.util.Arrays;
import java.util.List;

/**
 * Client stub for the com.vmware.appliance.observability.default_metrics
 * API interface.
 *
 * @see DefaultMetrics
 */
public class DefaultMetricsStub extends Stub implements DefaultMetrics {



    /**
     * Create an instance of the client interface stub for the
     * com.vmware.appliance.observability.default_metrics API interface.
     *
     * @param apiProvider     Local invocation path API provider.
     * @param typeConverter   Type converter to be used for method invocations.
     * @param customConfig    Custom configuration to be used during
     *    invocations from this stub instance.
     */
    public DefaultMetricsStub(
        ApiProvider apiProvider,
        TypeConverter typeConverter,
        StubConfigurationBase customConfig) {
        // This identifier must equal the one both skeleton classes register, since every
        // MethodIdentifier in this stub is built from ifaceId.
        super(apiProvider,
              typeConverter,
              new InterfaceIdentifier(
                  "com.vmware.appliance.observability.default_metrics"),
              customConfig);
    }

    /**
     * Create an instance of the client interface stub for the
     * com.vmware.appliance.observability.default_metrics API interface.
     *
     * @param apiProvider     Local invocation path API provider.
     * @param customConfig    Custom configuration to be used during
     *    invocations from this stub instance.
     */
    public DefaultMetricsStub(
        ApiProvider apiProvider,
        StubConfigurationBase customConfig) {
        // A null type converter is passed on to the Stub constructor, which decides what to use
        // instead.
        this(apiProvider, null, customConfig);
    }


    /**
     * list
     *
     * @return List&lt;Summary&gt;
     * @throws Error 
     *     Generic error
     * <p>The return value will contain all the response elements.</p>
     *
     * @see DefaultMetricsApiInterface.ListApiMethod
     */
    @Override
    public List<DefaultMetricsTypes.Summary> list() {
        // The cast picks the InvocationConfig overload. A bare null would be ambiguous with
        // list(AsyncCallback).
        return this.list((InvocationConfig) null);
    }

    /**
     * list
     *
     * @param config Additional configuration to be applied during this
     *    method invocation.
     * @return List&lt;Summary&gt;
     * @throws Error 
     *     Generic error
     * <p>The return value will contain all the response elements.</p>
     *
     * @see DefaultMetricsApiInterface.ListApiMethod
     */
    @Override
    public List<DefaultMetricsTypes.Summary> list(InvocationConfig config) {
       // Construct the input value for method invocation
        StructValueBuilder strBuilder =
            new StructValueBuilder(DefaultMetricsDefinitions.__listInput, this.converter);

        // Invoke the method
        List<DefaultMetricsTypes.Summary> result = null;
        // The method name, the input and output definitions and the error list must stay in step
        // with ListApiMethod in both skeletons. list sends an input struct with no fields set.
        result = invokeMethod(new MethodIdentifier(ifaceId, "list"),
                                          strBuilder,
                                          DefaultMetricsDefinitions.__listInput,
                                          DefaultMetricsDefinitions.__listOutput,
                                          Arrays.<Type>asList(
                                            new TypeReference<StructType>() {
                                            // Only unauthorized and error are declared for list,
                                            // matching the server side. The asynchronous list
                                            // below uses the same pair.
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.unauthorized;
                                            }
                                            },
                                            new TypeReference<StructType>() {
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.error;
                                            }
                                            }
                                        ),
                                          config);
        // result holds whatever invokeMethod produced from __listOutput.
        return result;
    }

    /**
     * Asynchronous list
     *
     * @param callback that will be called on invocation completion with
     *    result list(com.vmware.appliance.observability.DefaultMetricsTypes$Summary).
     */
    @Override
    public void list(AsyncCallback<List<DefaultMetricsTypes.Summary>> callback) {
        // No cast is needed because this is the only two-argument list overload. The null config
        // is passed on to invokeMethodAsync.
        this.list(callback, null);
    }

    /**
     * Asynchronous list
     *
     * @param callback that will be called on invocation completion with
     *    result list(com.vmware.appliance.observability.DefaultMetricsTypes$Summary).
     * @param config Additional configuration to be applied during this
     *    method invocation.
     */
    @Override
    public void list(AsyncCallback<List<DefaultMetricsTypes.Summary>> callback, InvocationConfig config) {
        // Construct the input value for method invocation
        StructValueBuilder strBuilder =
            new StructValueBuilder(DefaultMetricsDefinitions.__listInput, this.converter);

        // Invoke the method
        invokeMethodAsync(new MethodIdentifier(ifaceId, "list"),
                          strBuilder,
                          DefaultMetricsDefinitions.__listInput,
                          DefaultMetricsDefinitions.__listOutput,
                          Arrays.<Type>asList(
                             new TypeReference<StructType>() {
                             // This is the same error list as the synchronous list, and the two
                             // must be changed together.
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.unauthorized;
                             }
                             },
                             new TypeReference<StructType>() {
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.error;
                             }
                             }
                         ),
                          config,
                          callback);
    }

    /**
     * get
     *
     * @param metric The metric name.
     * @return Info
     * @throws Error 
     *     Generic error
     * @throws NotFound 
     *     Metric not found
     * <p>The return value will contain all the response elements.</p>
     *
     * @see DefaultMetricsApiInterface.GetApiMethod
     */
    @Override
    public DefaultMetricsTypes.Info get(String metric) {
        // The cast picks the InvocationConfig overload over get(String, AsyncCallback).
        return this.get(metric, (InvocationConfig) null);
    }

    /**
     * get
     *
     * @param metric The metric name.
     * @param config Additional configuration to be applied during this
     *    method invocation.
     * @return Info
     * @throws Error 
     *     Generic error
     * @throws NotFound 
     *     Metric not found
     * <p>The return value will contain all the response elements.</p>
     *
     * @see DefaultMetricsApiInterface.GetApiMethod
     */
    @Override
    public DefaultMetricsTypes.Info get(String metric, InvocationConfig config) {
        // Construct the input value for method invocation
        StructValueBuilder strBuilder =
            new StructValueBuilder(DefaultMetricsDefinitions.__getInput, this.converter);
        // Set the params in the input value
        strBuilder.addStructField("metric", metric);

        // Invoke the method
        DefaultMetricsTypes.Info result = null;
        // The field name "metric" must match the name the skeletons read with valueForField and
        // the field declared in __getInput.
        result = invokeMethod(new MethodIdentifier(ifaceId, "get"),
                                          strBuilder,
                                          DefaultMetricsDefinitions.__getInput,
                                          DefaultMetricsDefinitions.__getOutput,
                                          Arrays.<Type>asList(
                                            new TypeReference<StructType>() {
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.unauthorized;
                                            }
                                            },
                                            new TypeReference<StructType>() {
                                            // notFound appears only for get, here and in both
                                            // skeleton GetApiMethod lists, in the same position.
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.notFound;
                                            }
                                            },
                                            new TypeReference<StructType>() {
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.error;
                                            }
                                            }
                                        ),
                                          config);
        return result;
    }

    /**
     * Asynchronous get
     *
     * @param metric The metric name.
     * @param callback that will be called on invocation completion with
     *    result get(com.vmware.appliance.observability.DefaultMetricsTypes$Info).
     */
    @Override
    public void get(String metric, AsyncCallback<DefaultMetricsTypes.Info> callback) {
        // Only one three-argument get exists, so the null config needs no cast.
        this.get(metric, callback, null);
    }

    /**
     * Asynchronous get
     *
     * @param metric The metric name.
     * @param callback that will be called on invocation completion with
     *    result get(com.vmware.appliance.observability.DefaultMetricsTypes$Info).
     * @param config Additional configuration to be applied during this
     *    method invocation.
     */
    @Override
    public void get(String metric, AsyncCallback<DefaultMetricsTypes.Info> callback, InvocationConfig config) {
        // Construct the input value for method invocation
        StructValueBuilder strBuilder =
            new StructValueBuilder(DefaultMetricsDefinitions.__getInput, this.converter);
        // Set the params in the input value
        strBuilder.addStructField("metric", metric);

        // Invoke the method
        invokeMethodAsync(new MethodIdentifier(ifaceId, "get"),
                          strBuilder,
                          DefaultMetricsDefinitions.__getInput,
                          DefaultMetricsDefinitions.__getOutput,
                          Arrays.<Type>asList(
                             new TypeReference<StructType>() {
                             // This must list the same three errors as the synchronous get above.
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.unauthorized;
                             }
                             },
                             new TypeReference<StructType>() {
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.notFound;
                             }
                             },
                             new TypeReference<StructType>() {
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.error;
                             }
                             }
                         ),
                          config,
                          callback);
    }

    /**
     * update
     *
     * @param metric The metric name.
     * @param status The state of the metric.
     * @throws Error 
     *     Generic error
     * @see DefaultMetricsTypes.Status
     * @see DefaultMetricsApiInterface.UpdateApiMethod
     */
    @Override
    public void update(String metric, DefaultMetricsTypes.Status status) {
        // The cast picks the InvocationConfig overload over update(String, Status, AsyncCallback).
        this.update(metric, status, (InvocationConfig) null);
    }

    /**
     * update
     *
     * @param metric The metric name.
     * @param status The state of the metric.
     * @param config Additional configuration to be applied during this
     *    method invocation.
     * @throws Error 
     *     Generic error
     * @see DefaultMetricsTypes.Status
     * @see DefaultMetricsApiInterface.UpdateApiMethod
     */
    @Override
    public void update(String metric, DefaultMetricsTypes.Status status, InvocationConfig config) {
        // Construct the input value for method invocation
        StructValueBuilder strBuilder =
            new StructValueBuilder(DefaultMetricsDefinitions.__updateInput, this.converter);
        // Set the params in the input value
        strBuilder.addStructField("metric", metric);
        // "status" must match the field name the skeletons read and __updateInput declares. Both
        // fields are set before the call.
        strBuilder.addStructField("status", status);

        // Invoke the method
        invokeMethod(new MethodIdentifier(ifaceId, "update"),
                                          strBuilder,
                                          DefaultMetricsDefinitions.__updateInput,
                                          DefaultMetricsDefinitions.__updateOutput,
                                          Arrays.<Type>asList(
                                            new TypeReference<StructType>() {
                                            // The result of invokeMethod is not kept because
                                            // update returns nothing. The declared errors are the
                                            // same two as for list.
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.unauthorized;
                                            }
                                            },
                                            new TypeReference<StructType>() {
                                            @Override
                                            public StructType resolve() {
                                            return StructDefinitions.error;
                                            }
                                            }
                                        ),
                                          config);
    }

    /**
     * Asynchronous update
     *
     * @param metric The metric name.
     * @param status The state of the metric.
     * @param callback that will be called on invocation completion with
     *    result update().
     * @see DefaultMetricsTypes.Status
     */
    @Override
    public void update(String metric, DefaultMetricsTypes.Status status, AsyncCallback<Void> callback) {
        // Only one four-argument update exists, so the null config needs no cast.
        this.update(metric, status, callback, null);
    }

    /**
     * Asynchronous update
     *
     * @param metric The metric name.
     * @param status The state of the metric.
     * @param callback that will be called on invocation completion with
     *    result update().
     * @param config Additional configuration to be applied during this
     *    method invocation.
     * @see DefaultMetricsTypes.Status
     */
    @Override
    public void update(String metric, DefaultMetricsTypes.Status status, AsyncCallback<Void> callback, InvocationConfig config) {
        // Construct the input value for method invocation
        StructValueBuilder strBuilder =
            new StructValueBuilder(DefaultMetricsDefinitions.__updateInput, this.converter);
        // Set the params in the input value
        strBuilder.addStructField("metric", metric);
        // These are the same field names as in the synchronous update, and both versions must
        // change together.
        strBuilder.addStructField("status", status);

        // Invoke the method
        invokeMethodAsync(new MethodIdentifier(ifaceId, "update"),
                          strBuilder,
                          DefaultMetricsDefinitions.__updateInput,
                          DefaultMetricsDefinitions.__updateOutput,
                          Arrays.<Type>asList(
                             new TypeReference<StructType>() {
                             // The callback receives Void on success. Errors are limited to
                             // unauthorized and error, as in the synchronous update.
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.unauthorized;
                             }
                             },
                             new TypeReference<StructType>() {
                             @Override
                             public StructType resolve() {
                             return StructDefinitions.error;
                             }
                             }
                         ),
                          config,
                          callback);
    }
}
