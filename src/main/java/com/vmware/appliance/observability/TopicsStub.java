package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.internal.bindings.TypeConverter;

/**
 * Client-side stub implementing interface {@link Topics} for
 * com.vmware.appliance.observability.topics.
 * <p>
 * This class extends {@link com.vmware.vapi.internal.bindings.Stub} and defines
 * implementations of the methods specified in {@link Topics}
 * The implementations issue calls to the provider using the appropriate
 * ApiProvider.
 */
public class TopicsStub extends com.vmware.vapi.internal.bindings.Stub
         implements Topics {

    /**
     * Creates new TopicsStub integrating the ApiProvider and
     * TypeConverter.
     *
     * @param apiProvider API Provider for the service call.
     * @param typeConverter TypeConverter to use for the conversion to the
     * appropriate DataValue
     * @param stubConfiguration Stub Configuration
     */
    public TopicsStub(
            com.vmware.vapi.core.ApiProvider apiProvider,
            TypeConverter typeConverter,
            StubConfigurationBase stubConfiguration) {
        // The interface string TopicsApiInterface registers under.
        super(
                apiProvider,
                typeConverter,
                new com.vmware.vapi.core.InterfaceIdentifier("com.vmware.appliance.observability.topics"),
                stubConfiguration);
    }

    /**
     * Creates new TopicsStub integrating the ApiProvider, without an
     * explicit TypeConverter.
     *
     * @param apiProvider API Provider for the service call.
     * @param stubConfiguration Stub Configuration
     */
    public TopicsStub(
            com.vmware.vapi.core.ApiProvider apiProvider,
            StubConfigurationBase stubConfiguration) {
        this(apiProvider, null, stubConfiguration);
    }

    /**
     * Retrieves the summary of all topics.
     *
     * @return List of com.vmware.appliance.observability.TopicsTypes.Summary
     */
    public java.util.List<com.vmware.appliance.observability.TopicsTypes.Summary> list() {
        return list((InvocationConfig)null);
    }

    /**
     * Retrieves the summary of all topics.
     *
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     * @return List of com.vmware.appliance.observability.TopicsTypes.Summary
     */
    public java.util.List<com.vmware.appliance.observability.TopicsTypes.Summary> list(
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(TopicsDefinitions.__listInput, this.converter);
        java.util.List<com.vmware.appliance.observability.TopicsTypes.Summary> result = null;
        result = (java.util.List<com.vmware.appliance.observability.TopicsTypes.Summary>) this.invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "list"),
                strBuilder,
                TopicsDefinitions.__listInput,
                TopicsDefinitions.__listOutput,
                java.util.Arrays.<com.vmware.vapi.bindings.type.Type> asList(
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                        }
                    },
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.error;
                        }
                    }
                ),
                invocationConfig
                );
        return result;
    }

    /**
     * Retrieves the summary of all topics with asynchronous callback.
     *
     * @param asyncCallback Callback on completion of the operation
     */
    public void list(final AsyncCallback<java.util.List<com.vmware.appliance.observability.TopicsTypes.Summary>>
            asyncCallback) {
        list(asyncCallback, (InvocationConfig)null);
    }

    /**
     * Retrieves the summary of all topics with asynchronous callback.
     *
     * @param asyncCallback Callback on completion of the operation
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void list(final AsyncCallback<java.util.List<com.vmware.appliance.observability.TopicsTypes.Summary>>
            asyncCallback, InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(TopicsDefinitions.__listInput, this.converter);
        this.invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "list"),
                strBuilder,
                TopicsDefinitions.__listInput,
                TopicsDefinitions.__listOutput,
                java.util.Arrays.<com.vmware.vapi.bindings.type.Type> asList(
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                        }
                    },
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.error;
                        }
                    }
                ),
                invocationConfig,
                asyncCallback);
    }
}
