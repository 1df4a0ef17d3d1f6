package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.StructValueExtractor;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl;
import com.vmware.vapi.internal.util.Validate;
import com.vmware.vapi.std.errors.StructDefinitions;

import java.util.Arrays;
import java.util.List;

/**
 * Skeleton interface class.
 */
public class DefaultMetricsApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Provider instance for this interface.
     */
    private DefaultMetricsProvider impl;

    /**
     * Class implementing the list API method of
     * com.vmware.appliance.observability.default_metrics
     *
     * @see DefaultMetricsProvider#list
     */
    private class ListApiMethod extends ApiMethodSkeleton {

        /**
         * Create the method instance.
         */
        public ListApiMethod() {
            // The method name, input and output definitions and error list must agree with what
            // DefaultMetricsStub sends for "list".
            super(DefaultMetricsApiInterface.this.getIdentifier(),
                  "list",
                  DefaultMetricsDefinitions.__listInput,
                  DefaultMetricsDefinitions.__listOutput,
                  DefaultMetricsApiInterface.this.getTypeConverter(),
                  Arrays.<Type>asList(
                     new TypeReference<StructType>() {
                        // The error structs are wrapped in TypeReference so each is looked up only
                        // when resolve() is called, not when the list is built.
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
                  MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Invoke the API Method.
         */
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {
            // The provider completes the call through the AsyncContextImpl, which holds the
            // asyncHandle, the output definition and this method. doInvoke itself sets no result.
            // list takes no parameters, so inStruct is not read.
            DefaultMetricsApiInterface.this.impl.list(
                new AsyncContextImpl<List<DefaultMetricsTypes.Summary>>(
                    DefaultMetricsApiInterface.this.getTypeConverter(),
                    DefaultMetricsDefinitions.__listOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Class implementing the get API method of
     * com.vmware.appliance.observability.default_metrics
     *
     * @see DefaultMetricsProvider#get
     */
    private class GetApiMethod extends ApiMethodSkeleton {

        /**
         * Create the method instance.
         */
        public GetApiMethod() {
            super(DefaultMetricsApiInterface.this.getIdentifier(),
                  "get",
                  DefaultMetricsDefinitions.__getInput,
                  DefaultMetricsDefinitions.__getOutput,
                  DefaultMetricsApiInterface.this.getTypeConverter(),
                  Arrays.<Type>asList(
                     new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                           return StructDefinitions.unauthorized;
                        }
                     },
                     new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                           // get is the only method here that declares notFound.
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
                  MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Invoke the API Method.
         */
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {

            // Extract the method input parameters from the input struct
            final StructValueExtractor extractor = new StructValueExtractor(
               inStruct,
               DefaultMetricsDefinitions.__getInput,
               DefaultMetricsApiInterface.this.getTypeConverter()
               );

            // Prepare __getInput parameter 'metric' for method invocation

            final String metric =
                (String) extractor.valueForField("metric");
            // The provider gets the extracted metric name and reports an Info result, or an error,
            // through the context.
            DefaultMetricsApiInterface.this.impl.get(
                metric,
                new AsyncContextImpl<DefaultMetricsTypes.Info>(
                    DefaultMetricsApiInterface.this.getTypeConverter(),
                    DefaultMetricsDefinitions.__getOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Class implementing the update API method of
     * com.vmware.appliance.observability.default_metrics
     *
     * @see DefaultMetricsProvider#update
     */
    private class UpdateApiMethod extends ApiMethodSkeleton {

        /**
         * Create the method instance.
         */
        public UpdateApiMethod() {
            super(DefaultMetricsApiInterface.this.getIdentifier(),
                  "update",
                  DefaultMetricsDefinitions.__updateInput,
                  DefaultMetricsDefinitions.__updateOutput,
                  DefaultMetricsApiInterface.this.getTypeConverter(),
                  Arrays.<Type>asList(
                     new TypeReference<StructType>() {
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
                  MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Invoke the API Method.
         */
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {

            // Extract the method input parameters from the input struct
            final StructValueExtractor extractor = new StructValueExtractor(
               inStruct,
               DefaultMetricsDefinitions.__updateInput,
               DefaultMetricsApiInterface.this.getTypeConverter()
               );

            // Prepare __updateInput parameter 'metric' for method invocation

            final String metric =
                (String) extractor.valueForField("metric");
            // Prepare __updateInput parameter 'status' for method invocation

            final DefaultMetricsTypes.Status status =
                (DefaultMetricsTypes.Status) extractor.valueForField("status");
            // update returns no value, so the context is typed Void and paired with
            // __updateOutput.
            DefaultMetricsApiInterface.this.impl.update(
                metric,
                status,
                new AsyncContextImpl<Void>(
                    DefaultMetricsApiInterface.this.getTypeConverter(),
                    DefaultMetricsDefinitions.__updateOutput,
                    invocationContext,
                    asyncHandle,
                    this));
        }
    }

    /**
     * Create the API interface instance with the default implementation class.
     */
    public DefaultMetricsApiInterface() {
        // The cast is required because a bare null would match both the Class constructor and the
        // provider-instance constructor. It selects the Class overload, so the choice of
        // implementation is left to createImplInstance.
        this((Class<? extends DefaultMetricsProvider>) null);
    }

    /**
     * Create the API interface instance with the implementation class.
     *
     * @param cls Class implementing the provider interface.
     */
    public DefaultMetricsApiInterface(Class<? extends DefaultMetricsProvider> cls) {
        // createImplInstance receives the caller's class, possibly null, together with the fully
        // qualified name of a default implementation and the provider interface expected of it.
        // The sync skeleton names the same default class but passes DefaultMetricsSyncProvider
        // instead.
        this(createImplInstance(cls,
                                "com.vmware.appliance.observability.impl.DefaultMetricsImpl",
                                DefaultMetricsProvider.class));
    }

    /**
     * Create the API interface instance with an instance of the implementation
     * class.
     *
     * @param impl Provider instance implementing the DefaultMetricsProvider
     *             interface.
     */
    public DefaultMetricsApiInterface(DefaultMetricsProvider impl) {
        this(impl, new TypeConverterImpl());
    }

    /**
     * Create the API interface instance with an instance of the implementation
     * class.
     *
     * @param impl Provider instance implementing the DefaultMetricsProvider
     *             interface.
     * @param typeConverter
     *     Type converter to be used for method invocations
     */
    public DefaultMetricsApiInterface(DefaultMetricsProvider impl,
                                TypeConverter typeConverter) {
        // This identifier must match the one the client stub builds and the one the sync skeleton
        // registers.
        super("com.vmware.appliance.observability.default_metrics",
              typeConverter);
        // The provider is checked before it is stored and before any handler is registered, so no
        // registered handler reads an unset impl.
        Validate.notNull(impl);
        this.impl = impl;

        // Register all the method handlers
        this.registerMethod(new ListApiMethod());
        // Each handler's constructor reads getIdentifier() and getTypeConverter() from this
        // instance, which super() has already set up.
        this.registerMethod(new GetApiMethod());
        this.registerMethod(new UpdateApiMethod());
    }
}
