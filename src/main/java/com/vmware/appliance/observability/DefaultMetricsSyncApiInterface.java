/*
 * Serves the default_metrics API on the server by routing its list, get and update calls to a
 * synchronous provider. The last constructor registers one handler object per operation, and each
 * handler declares that operation's input, output and error types. Each doInvoke unpacks the
 * incoming struct into Java arguments and calls the provider on the calling thread. It then
 * converts the return value back to vAPI data and completes the asyncHandle. A RuntimeException
 * from that step is turned into an error result instead of escaping. The other constructors differ
 * only in how the provider instance and the type converter are obtained.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.StructValueExtractor;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.util.Validate;
import com.vmware.vapi.std.errors.StructDefinitions;

import java.util.Arrays;

/**
 * Skeleton interface class.
 */
public class DefaultMetricsSyncApiInterface
        extends ApiInterfaceSkeleton {

    /**
     * Provider instance for this interface.
     */
    private DefaultMetricsSyncProvider impl;

    /**
     * Class implementing the list API method of
     * com.vmware.appliance.observability.default_metrics
     *
     * @see DefaultMetricsSyncProvider#list
     */
    private class ListApiMethod extends ApiMethodSkeleton {

        /**
         * Create the method instance.
         */
        public ListApiMethod() {
            // Pairs the interface identifier with the method name "list" and the shared list input
            // and output definitions, so both sides agree on the wire shape.
            super(DefaultMetricsSyncApiInterface.this.getIdentifier(),
                  "list",
                  DefaultMetricsDefinitions.__listInput,
                  DefaultMetricsDefinitions.__listOutput,
                  DefaultMetricsSyncApiInterface.this.getTypeConverter(),
                  Arrays.<Type>asList(
                     new TypeReference<StructType>() {
                        // The error types sit behind lazy TypeReferences, so StructDefinitions
                        // fields are read only when resolve is called.
                        @Override
                        public StructType resolve() {
                           // Declares unauthorized as one of the two errors list may report.
                           return StructDefinitions.unauthorized;
                        }
                     },
                     new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                           // The generic error is the catch-all second entry for list.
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

            // Only RuntimeException is caught; other Throwables such as java.lang.Error are not
            // turned into an error result here.
            try {
                // The provider's List of Summary is converted against __listOutput, with a
                // ConversionContext built from the caller's execution context.
                asyncHandle.setResult(MethodResult.newResult(
                    DefaultMetricsSyncApiInterface.this.getTypeConverter().convertToVapi(
                        DefaultMetricsSyncApiInterface.this.impl.list(invocationContext),
                        DefaultMetricsDefinitions.__listOutput,
                        new TypeConverter.ConversionContext(invocationContext.getExecutionContext()))));
            } catch (RuntimeException ex) {
                // toErrorValue turns the caught exception into a vAPI error value, so the caller
                // gets an error result rather than no result.
                asyncHandle.setResult(MethodResult.newErrorResult(
                    toErrorValue(
                        ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Class implementing the get API method of
     * com.vmware.appliance.observability.default_metrics
     *
     * @see DefaultMetricsSyncProvider#get
     */
    private class GetApiMethod extends ApiMethodSkeleton {

        /**
         * Create the method instance.
         */
        public GetApiMethod() {
            // Same pattern as list, but get also declares a notFound error.
            super(DefaultMetricsSyncApiInterface.this.getIdentifier(),
                  "get",
                  DefaultMetricsDefinitions.__getInput,
                  DefaultMetricsDefinitions.__getOutput,
                  DefaultMetricsSyncApiInterface.this.getTypeConverter(),
                  Arrays.<Type>asList(
                     new TypeReference<StructType>() {
                        // Lazily resolved error types let the method be built before
                        // StructDefinitions is read.
                        @Override
                        public StructType resolve() {
                           return StructDefinitions.unauthorized;
                        }
                     },
                     new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                           // Adds notFound, so get declares three errors: unauthorized, notFound
                           // and error.
                           return StructDefinitions.notFound;
                        }
                     },
                     new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                           // Error stays last as the generic fallback.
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
               DefaultMetricsSyncApiInterface.this.getTypeConverter()
               );

            // Prepare __getInput parameter 'metric' for method invocation

            final String metric =
                (String) extractor.valueForField("metric");
            // The metric is read and cast before this try, so only failures from the provider call
            // and the result conversion are mapped to an error result here.
            try {
                // The provider's Info result is converted against __getOutput before being handed
                // to the handle.
                asyncHandle.setResult(MethodResult.newResult(
                    DefaultMetricsSyncApiInterface.this.getTypeConverter().convertToVapi(
                        DefaultMetricsSyncApiInterface.this.impl.get(metric,invocationContext),
                        DefaultMetricsDefinitions.__getOutput,
                        new TypeConverter.ConversionContext(invocationContext.getExecutionContext()))));
            } catch (RuntimeException ex) {
                // Errors such as a missing metric arrive here as RuntimeExceptions and are
                // reported through the same handle.
                asyncHandle.setResult(MethodResult.newErrorResult(
                    toErrorValue(
                        ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Class implementing the update API method of
     * com.vmware.appliance.observability.default_metrics
     *
     * @see DefaultMetricsSyncProvider#update
     */
    private class UpdateApiMethod extends ApiMethodSkeleton {

        /**
         * Create the method instance.
         */
        public UpdateApiMethod() {
            // Update takes two inputs, metric and status, both read from the struct described by
            // __updateInput.
            super(DefaultMetricsSyncApiInterface.this.getIdentifier(),
                  "update",
                  DefaultMetricsDefinitions.__updateInput,
                  DefaultMetricsDefinitions.__updateOutput,
                  DefaultMetricsSyncApiInterface.this.getTypeConverter(),
                  Arrays.<Type>asList(
                     new TypeReference<StructType>() {
                        // Only unauthorized and error are declared for update; notFound is not
                        // listed.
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
               DefaultMetricsSyncApiInterface.this.getTypeConverter()
               );

            // Prepare __updateInput parameter 'metric' for method invocation

            final String metric =
                (String) extractor.valueForField("metric");
            // Prepare __updateInput parameter 'status' for method invocation

            final DefaultMetricsTypes.Status status =
                (DefaultMetricsTypes.Status) extractor.valueForField("status");
            // As in get, both fields are extracted before the try and are outside its catch.
            try {
                // Provider arguments follow the interface order: metric, then status, then the
                // invocation context.
                DefaultMetricsSyncApiInterface.this.impl.update(metric,status,invocationContext);
                // The provider returns nothing, so success is signalled with the VoidValue
                // singleton, and only after update returns normally.
                asyncHandle.setResult(MethodResult.newResult(VoidValue.getInstance()));
            } catch (RuntimeException ex) {
                // A failed update reports an error result instead of a void result.
                asyncHandle.setResult(MethodResult.newErrorResult(
                    toErrorValue(
                        ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Create the API interface instance with the default implementation class.
     */
    public DefaultMetricsSyncApiInterface() {
        // Casting null selects the Class overload, since a bare null would be ambiguous with the
        // provider-instance constructor.
        this((Class<? extends DefaultMetricsSyncProvider>) null);
    }

    /**
     * Create the API interface instance with the implementation class.
     *
     * @param cls Class implementing the provider interface.
     */
    public DefaultMetricsSyncApiInterface(Class<? extends DefaultMetricsSyncProvider> cls) {
        // Hands createImplInstance the given class, a default implementation class name and the
        // provider interface it must satisfy.
        this(createImplInstance(cls,
                                "com.vmware.appliance.observability.impl.DefaultMetricsImpl",
                                DefaultMetricsSyncProvider.class));
    }

    /**
     * Create the API interface instance with an instance of the implementation
     * class.
     *
     * @param impl Provider instance implementing the DefaultMetricsSyncProvider
     *             interface.
     */
    public DefaultMetricsSyncApiInterface(DefaultMetricsSyncProvider impl) {
        // Uses a new TypeConverterImpl when the caller supplies none.
        this(impl, new TypeConverterImpl());
    }

    /**
     * Create the API interface instance with an instance of the implementation
     * class.
     *
     * @param impl Provider instance implementing the DefaultMetricsSyncProvider
     *             interface.
     * @param typeConverter
     *     Type converter to be used for method invocations
     */
    public DefaultMetricsSyncApiInterface(DefaultMetricsSyncProvider impl,
                                TypeConverter typeConverter) {
        // The superclass must hold the identifier and converter first, because each handler
        // constructor reads both through the outer instance.
        super("com.vmware.appliance.observability.default_metrics",
              typeConverter);
        // A null provider is rejected before any handler is registered.
        Validate.notNull(impl);
        // Handlers reach the provider through this field on every invocation rather than keeping
        // their own copy.
        this.impl = impl;

        // Register all the method handlers
        this.registerMethod(new ListApiMethod());
        // Each handler is registered once, under the method name given in its constructor.
        this.registerMethod(new GetApiMethod());
        this.registerMethod(new UpdateApiMethod());
    }
}
