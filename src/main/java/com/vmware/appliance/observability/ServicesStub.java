package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.internal.bindings.TypeConverter;

/**
 * Client-side stub implementing interface {@link Services} for
 * com.vmware.appliance.observability.services.
 * <p>
 * This class extends {@link com.vmware.vapi.internal.bindings.Stub} and defines
 * implementations of the methods specified in {@link Services}
 * The implementations issue calls to the provider using the appropriate
 * ApiProvider.
 */
public class ServicesStub extends com.vmware.vapi.internal.bindings.Stub
         implements Services {

    /**
     * Creates new ServicesStub integrating the ApiProvider and
     * TypeConverter.
     *
     * @param apiProvider API Provider for the service call.
     * @param typeConverter TypeConverter to use for the conversion to the
     * appropriate DataValue
     * @param stubConfiguration Stub Configuration
     */
    public ServicesStub(
            com.vmware.vapi.core.ApiProvider apiProvider,
            TypeConverter typeConverter,
            StubConfigurationBase stubConfiguration) {
        // This interface string must equal the one ServicesApiInterface registers under. Every
        // MethodIdentifier below is built from this.ifaceId and a method name such as "get", and
        // both must match the server side.
        super(
                apiProvider,
                typeConverter,
                new com.vmware.vapi.core.InterfaceIdentifier("com.vmware.appliance.observability.services"),
                stubConfiguration);
    }

    /**
     * Creates new ServicesStub integrating the ApiProvider, without an
     * explicit TypeConverter.
     *
     * @param apiProvider API Provider for the service call.
     * @param stubConfiguration Stub Configuration
     */
    public ServicesStub(
            com.vmware.vapi.core.ApiProvider apiProvider,
            StubConfigurationBase stubConfiguration) {
        // The converter argument is passed through as null; this constructor creates no converter
        // of its own.
        this(apiProvider, null, stubConfiguration);
    }

    /**
     * Retrieves service summary for all observable services.
     *
     * @return List of com.vmware.appliance.observability.ServicesTypes.Summary
     */
    public java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary> list() {
        // The cast is required. list(null) would be ambiguous between list(InvocationConfig) and
        // list(AsyncCallback). Per the parameter docs, a null config leaves the stub configuration
        // defaults in effect.
        return list((InvocationConfig)null);
    }

    /**
     * Retrieves service summary for all observable services.
     *
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     * @return List of com.vmware.appliance.observability.ServicesTypes.Summary
     */
    public java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary> list(
            InvocationConfig invocationConfig) {
        // No fields are added, because list has no parameters. The request struct is built from
        // __listInput with nothing set.
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__listInput, this.converter);
        java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary> result = null;
        // The cast to List<Summary> is unchecked. At runtime only the List type is checked, so a
        // wrong element type would surface later, as a ClassCastException where an element is used
        // as a Summary.
        result = (java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary>) this.invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "list"),
                strBuilder,
                ServicesDefinitions.__listInput,
                ServicesDefinitions.__listOutput,
                java.util.Arrays.<com.vmware.vapi.bindings.type.Type> asList(
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        // The declared errors for list must stay the same set as ListApiMethod
                        // registers on the server: unauthorized and error.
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
     * Retrieves service summary for all observable services with asynchronous
     * callback.
     *
     * @param asyncCallback Callback on completion of the operation
     */
    public void list(final AsyncCallback<java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary>>
            asyncCallback) {
        // Only one two-argument list overload exists, so this cast is not needed to choose it. It
        // only marks the null as a config.
        list(asyncCallback, (InvocationConfig)null);
    }

    /**
     * Retrieves service summary for all observable services with asynchronous
     * callback.
     *
     * @param asyncCallback Callback on completion of the operation
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void list(final AsyncCallback<java.util.List<com.vmware.appliance.observability.ServicesTypes.Summary>>
            asyncCallback, InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__listInput, this.converter);
        // Any result or failure is delivered to asyncCallback. This method itself returns nothing
        // to the caller.
        this.invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "list"),
                strBuilder,
                ServicesDefinitions.__listInput,
                ServicesDefinitions.__listOutput,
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

    /**
     * Retrieves service info for the requested service.
     *
     * @param name Service name.
     * @return com.vmware.appliance.observability.ServicesTypes.Info
     * @throws com.vmware.vapi.std.errors.NotFound in case service not observable.
     * 
     */
    public com.vmware.appliance.observability.ServicesTypes.Info get(String name) {
        // The cast is required because get(name, null) would match both get(String,
        // InvocationConfig) and get(String, AsyncCallback).
        return get(name, (InvocationConfig)null);
    }

    /**
     * Retrieves service info for the requested service.
     *
     * @param name Service name.
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     * @return com.vmware.appliance.observability.ServicesTypes.Info
     * @throws com.vmware.vapi.std.errors.NotFound in case service not observable.
     * 
     */
    public com.vmware.appliance.observability.ServicesTypes.Info get(
            String name,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__getInput, this.converter);
        // "name" must match the field that GetApiMethod extracts from __getInput. A different
        // spelling would not reach the provider's name argument.
        strBuilder.addStructField("name", name);
        com.vmware.appliance.observability.ServicesTypes.Info result = null;
        // The cast is checked at runtime. A result that is not an Info throws ClassCastException
        // here rather than later.
        result = (com.vmware.appliance.observability.ServicesTypes.Info) this.invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "get"),
                strBuilder,
                ServicesDefinitions.__getInput,
                ServicesDefinitions.__getOutput,
                java.util.Arrays.<com.vmware.vapi.bindings.type.Type> asList(
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                        }
                    },
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        // notFound appears only on get, on both the client and the server. It
                        // matches the NotFound documented on this method.
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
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
     * Retrieves service info for the requested service with asynchronous
     * callback.
     *
     * @param name Service name.
     * @param asyncCallback Callback on completion of the operation
     */
    public void get(
            String name,
            final AsyncCallback<com.vmware.appliance.observability.ServicesTypes.Info> asyncCallback) {
        get(name, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Retrieves service info for the requested service with asynchronous
     * callback.
     *
     * @param name Service name.
     * @param asyncCallback Callback on completion of the operation
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void get(
            String name,
            final AsyncCallback<com.vmware.appliance.observability.ServicesTypes.Info> asyncCallback,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__getInput, this.converter);
        // This must use the same field name as the synchronous get above. Both overloads build
        // their request against __getInput.
        strBuilder.addStructField("name", name);
        this.invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "get"),
                strBuilder,
                ServicesDefinitions.__getInput,
                ServicesDefinitions.__getOutput,
                java.util.Arrays.<com.vmware.vapi.bindings.type.Type> asList(
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                        }
                    },
                    new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                        public com.vmware.vapi.bindings.type.StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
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

    /**
     * Starts observations for the given service.
     *
     * @param spec Creation spec.
     */
    public void create(com.vmware.appliance.observability.ServicesTypes.CreateSpec spec) {
        // The cast is required because create(spec, null) would match both the InvocationConfig
        // overload and the AsyncCallback overload.
        create(spec, (InvocationConfig)null);
    }

    /**
     * Starts observations for the given service.
     *
     * @param spec Creation spec.
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void create(
            com.vmware.appliance.observability.ServicesTypes.CreateSpec spec,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__createInput, this.converter);
        // "spec" must match the field CreateApiMethod extracts from __createInput.
        strBuilder.addStructField("spec", spec);
        // The return value is discarded because create produces no value; its provider signature
        // completes with Void.
        this.invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "create"),
                strBuilder,
                ServicesDefinitions.__createInput,
                ServicesDefinitions.__createOutput,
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
    }

    /**
     * Starts observations for the given service with asynchronous callback.
     *
     * @param spec Creation spec.
     * @param asyncCallback Callback on completion of the operation
     */
    public void create(
            com.vmware.appliance.observability.ServicesTypes.CreateSpec spec,
            final AsyncCallback<Void> asyncCallback) {
        create(spec, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Starts observations for the given service with asynchronous callback.
     *
     * @param spec Creation spec.
     * @param asyncCallback Callback on completion of the operation
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void create(
            com.vmware.appliance.observability.ServicesTypes.CreateSpec spec,
            final AsyncCallback<Void> asyncCallback,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__createInput, this.converter);
        // This uses the same field name as the synchronous create, so both paths feed the server's
        // "spec" extraction.
        strBuilder.addStructField("spec", spec);
        this.invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "create"),
                strBuilder,
                ServicesDefinitions.__createInput,
                ServicesDefinitions.__createOutput,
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

    /**
     * Stops observations for the given service.
     *
     * @param name Service name.
     */
    public void delete(String name) {
        // The cast is required because delete(name, null) would match both the InvocationConfig
        // overload and the AsyncCallback overload.
        delete(name, (InvocationConfig)null);
    }

    /**
     * Stops observations for the given service.
     *
     * @param name Service name.
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void delete(
            String name,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__deleteInput, this.converter);
        // "name" must match the field DeleteApiMethod extracts from __deleteInput.
        strBuilder.addStructField("name", name);
        this.invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "delete"),
                strBuilder,
                ServicesDefinitions.__deleteInput,
                ServicesDefinitions.__deleteOutput,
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
    }

    /**
     * Stops observations for the given service with asynchronous callback.
     *
     * @param name Service name.
     * @param asyncCallback Callback on completion of the operation
     */
    public void delete(
            String name,
            final AsyncCallback<Void> asyncCallback) {
        delete(name, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Stops observations for the given service with asynchronous callback.
     *
     * @param name Service name.
     * @param asyncCallback Callback on completion of the operation
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void delete(
            String name,
            final AsyncCallback<Void> asyncCallback,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__deleteInput, this.converter);
        // This uses the same field name as the synchronous delete.
        strBuilder.addStructField("name", name);
        this.invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "delete"),
                strBuilder,
                ServicesDefinitions.__deleteInput,
                ServicesDefinitions.__deleteOutput,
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

    /**
     * Modify services configuration.
     *
     * @param name Service name.
     * @param status New status.
     */
    public void update(
            String name,
            com.vmware.appliance.observability.ServicesTypes.Status status) {
        // The cast is required because update(name, status, null) would match both the
        // InvocationConfig overload and the AsyncCallback overload.
        update(name, status, (InvocationConfig)null);
    }

    /**
     * Modify services configuration.
     *
     * @param name Service name.
     * @param status New status.
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void update(
            String name,
            com.vmware.appliance.observability.ServicesTypes.Status status,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__updateInput, this.converter);
        // Both fields are added before the call, using the names UpdateApiMethod extracts: "name"
        // and "status".
        strBuilder.addStructField("name", name);
        strBuilder.addStructField("status", status);
        this.invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "update"),
                strBuilder,
                ServicesDefinitions.__updateInput,
                ServicesDefinitions.__updateOutput,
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
    }

    /**
     * Modify services configuration with asynchronous callback.
     *
     * @param name Service name.
     * @param status New status.
     * @param asyncCallback Callback on completion of the operation
     */
    public void update(
            String name,
            com.vmware.appliance.observability.ServicesTypes.Status status,
            final AsyncCallback<Void> asyncCallback) {
        // Only one four-argument update overload exists, so this cast does not choose between
        // overloads.
        update(name, status, asyncCallback, (InvocationConfig)null);
    }

    /**
     * Modify services configuration with asynchronous callback.
     *
     * @param name Service name.
     * @param status New status.
     * @param asyncCallback Callback on completion of the operation
     * @param invocationConfig Invocation Configuration.  Overrides the defaults
     * in the Stub Configuration used to create this Stub.
     */
    public void update(
            String name,
            com.vmware.appliance.observability.ServicesTypes.Status status,
            final AsyncCallback<Void> asyncCallback,
            InvocationConfig invocationConfig) {
        com.vmware.vapi.internal.bindings.StructValueBuilder strBuilder =
            new com.vmware.vapi.internal.bindings.StructValueBuilder(ServicesDefinitions.__updateInput, this.converter);
        // This uses the same two field names as the synchronous update above.
        strBuilder.addStructField("name", name);
        strBuilder.addStructField("status", status);
        this.invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(this.ifaceId, "update"),
                strBuilder,
                ServicesDefinitions.__updateInput,
                ServicesDefinitions.__updateOutput,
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
