/*
 * Publishes a plugins provider as a vAPI service with the interface identifier
 * "com.vmware.appliance.observability.internal.plugins". The constructors resolve a provider and a
 * type converter, then register six method skeletons: list_names, list, get, create, delete and
 * update. Each skeleton names its input and output types from PluginsDefinitions and the standard
 * error structs it may report. When invoked, it pulls its arguments out of the incoming
 * StructValue, calls the matching provider method with the invocation context, converts any
 * returned Java value into vAPI data, and sets the async handle before returning. A
 * RuntimeException from the provider call or the conversion becomes an error result on the same
 * handle instead of propagating.
 */
package com.vmware.appliance.observability.internal;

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

import java.util.Arrays;

/**
 * Holds one provider that all six registered methods share, together with the identifier and type
 * converter that the superclass keeps; the inner method classes read all three through the outer
 * instance.
 */
public class PluginsSyncApiInterface extends ApiInterfaceSkeleton {

    /**
     * Assigned once, after a non-null check, in the two-argument constructor; every doInvoke
     * dereferences it without checking it again.
     */
    private PluginsSyncProvider impl;

    /**
     * Binds the "list_names" operation; doInvoke never reads the input struct because the provider
     * call takes only the context.
     */
    private class ListNamesApiMethod extends ApiMethodSkeleton {
        public ListNamesApiMethod() {
            // The inner constructor reads the outer identifier and converter, so it may run only
            // after the outer super(...) call; the outer constructor guarantees this by
            // registering methods last.
            super(PluginsSyncApiInterface.this.getIdentifier(),
                    "list_names",
                    PluginsDefinitions.__listNamesInput,
                    PluginsDefinitions.__listNamesOutput,
                    PluginsSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{
                            new TypeReference<StructType>() {
                                // Each error struct is wrapped in a TypeReference, so the
                                // StructDefinitions constant is read when resolve is called, not
                                // when this list is built.
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.error;
                                }
                            }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Completes the handle synchronously: the result is set before the method returns, and
         * TaskSupport.NONE marks the operation as having no task form.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                                StructValue inStruct,
                                AsyncHandle<MethodResult> asyncHandle) {
            try {
                // The provider's List<String> is converted against __listNamesOutput, and the
                // ConversionContext carries the caller's execution context into the conversion.
                asyncHandle.setResult(MethodResult.newResult(
                        PluginsSyncApiInterface.this.getTypeConverter().convertToVapi(
                                impl.listNames(invocationContext),
                                PluginsDefinitions.__listNamesOutput,
                                new TypeConverter.ConversionContext(
                                        invocationContext.getExecutionContext())
                        )));
            } catch (RuntimeException ex) {
                // Only RuntimeException is caught; the provider methods declare no checked
                // exceptions, and toErrorValue turns the exception into the error value sent back
                // using the same execution context.
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Binds the "list" operation, which returns provider summaries and may report the same two
     * error kinds as list_names.
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(PluginsSyncApiInterface.this.getIdentifier(),
                    "list",
                    PluginsDefinitions.__listInput,
                    PluginsDefinitions.__listOutput,
                    PluginsSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.error;
                                }
                            }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Mirrors list_names: no input fields are read, and the whole provider result passes
         * through one output conversion inside the try block.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                                StructValue inStruct,
                                AsyncHandle<MethodResult> asyncHandle) {
            try {
                asyncHandle.setResult(MethodResult.newResult(
                        PluginsSyncApiInterface.this.getTypeConverter().convertToVapi(
                                impl.list(invocationContext),
                                PluginsDefinitions.__listOutput,
                                new TypeConverter.ConversionContext(
                                        invocationContext.getExecutionContext())
                        )));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Binds "get", whose declared errors add notFound between unauthorized and the generic error,
     * for a name the provider cannot find.
     */
    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            super(PluginsSyncApiInterface.this.getIdentifier(),
                    "get",
                    PluginsDefinitions.__getInput,
                    PluginsDefinitions.__getOutput,
                    PluginsSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.error;
                                }
                            }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Unlike the list methods, this one must read an argument out of the input struct before
         * calling the provider.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                                StructValue inStruct,
                                AsyncHandle<MethodResult> asyncHandle) {
            // The extractor reads fields according to the layout in __getInput and uses the outer
            // converter to turn each field into its Java form.
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    PluginsDefinitions.__getInput,
                    PluginsSyncApiInterface.this.getTypeConverter());
            // Extraction runs before the try block, so only exceptions from the provider call and
            // the output conversion become error results here.
            String name = (String) extr.valueForField("name");
            // The provider's Info is converted against __getOutput; the cast above relies on the
            // "name" field being declared as a string in __getInput.
            try {
                asyncHandle.setResult(MethodResult.newResult(
                        PluginsSyncApiInterface.this.getTypeConverter().convertToVapi(
                                impl.get(
                                        name,
                                        invocationContext
                                        ),
                                PluginsDefinitions.__getOutput,
                                new TypeConverter.ConversionContext(
                                        invocationContext.getExecutionContext())
                        )));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Binds "create", which declares six error kinds: unauthorized, alreadyExists, resourceBusy,
     * invalidRequest, invalidArgument and the generic error.
     */
    private class CreateApiMethod extends ApiMethodSkeleton {
        public CreateApiMethod() {
            super(PluginsSyncApiInterface.this.getIdentifier(),
                    "create",
                    PluginsDefinitions.__createInput,
                    PluginsDefinitions.__createOutput,
                    PluginsSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.alreadyExists;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.error;
                                }
                            }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        /**
         * The spec is extracted outside the try block, so an extraction failure leaves the handle
         * unset at this level.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                                StructValue inStruct,
                                AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    PluginsDefinitions.__createInput,
                    PluginsSyncApiInterface.this.getTypeConverter());
            // The cast works because the converter builds the binding class declared for the
            // "spec" field in __createInput.
            PluginsTypes.CreateSpec spec = (PluginsTypes.CreateSpec) extr.valueForField("spec");
            try {
                // The provider's create returns nothing, so no output conversion is done and
                // success is signalled only by the call returning normally.
                impl.create(
                        spec,
                        invocationContext
                        );
                // The shared VoidValue instance is the success payload for an operation whose
                // output type is void.
                asyncHandle.setResult(MethodResult.newResult(
                                VoidValue.getInstance()
                        ));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Binds "delete", which declares unauthorized, notFound, resourceBusy and the generic error.
     */
    private class DeleteApiMethod extends ApiMethodSkeleton {
        public DeleteApiMethod() {
            super(PluginsSyncApiInterface.this.getIdentifier(),
                    "delete",
                    PluginsDefinitions.__deleteInput,
                    PluginsDefinitions.__deleteOutput,
                    PluginsSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.error;
                                }
                            }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Follows the same pattern as create: extract arguments, call the provider for its side
         * effect, then report a void success or an error result.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                                StructValue inStruct,
                                AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    PluginsDefinitions.__deleteInput,
                    PluginsSyncApiInterface.this.getTypeConverter());
            // The name is read before the try block, the same way get reads it.
            String name = (String) extr.valueForField("name");
            try {
                // If delete throws a RuntimeException, the VoidValue success below is skipped and
                // the catch sets the error result instead, so the handle gets one result either
                // way.
                impl.delete(
                        name,
                        invocationContext
                        );
                asyncHandle.setResult(MethodResult.newResult(
                                VoidValue.getInstance()
                        ));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Binds "update", whose declared errors are the union of the create and delete lists apart
     * from alreadyExists: unauthorized, notFound, resourceBusy, invalidRequest, invalidArgument
     * and error.
     */
    private class UpdateApiMethod extends ApiMethodSkeleton {
        public UpdateApiMethod() {
            super(PluginsSyncApiInterface.this.getIdentifier(),
                    "update",
                    PluginsDefinitions.__updateInput,
                    PluginsDefinitions.__updateOutput,
                    PluginsSyncApiInterface.this.getTypeConverter(),
                    Arrays.asList(new Type[]{
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                                }
                            },
                            new TypeReference<StructType>() {
                                public StructType resolve() {
                                    return com.vmware.vapi.std.errors.StructDefinitions.error;
                                }
                            }}),
                    MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Takes two arguments, the plugin name and an update spec, both read from one extractor
         * over __updateInput.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                                StructValue inStruct,
                                AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    PluginsDefinitions.__updateInput,
                    PluginsSyncApiInterface.this.getTypeConverter());
            // Both fields come from the same extractor instance, so the struct is wrapped only
            // once per invocation.
            String name = (String) extr.valueForField("name");
            // The cast relies on the "spec" field mapping to the UpdateSpec binding class.
            PluginsTypes.UpdateSpec spec = (PluginsTypes.UpdateSpec) extr.valueForField("spec");
            try {
                // Arguments are passed in the provider's declared order: name, spec, then the
                // injected context.
                impl.update(
                        name,
                        spec,
                        invocationContext
                        );
                // As with create and delete, success carries no data beyond the void marker.
                asyncHandle.setResult(MethodResult.newResult(
                                VoidValue.getInstance()
                        ));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(MethodResult.newErrorResult(toErrorValue(ex,
                        invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Initializes a new PluginsSyncApiInterface instance using the default
     * provider implementation class.
     */
    public PluginsSyncApiInterface() {
        // The cast picks the Class overload; a bare null would be ambiguous between the Class and
        // provider-instance constructors.
        this((Class<? extends PluginsSyncProvider>) null);
    }
    /**
     * Initializes a new PluginsSyncApiInterface instance with the given implementation class name.
     * The class should be a concrete implementation of {@link PluginsSyncProvider}. The
     * implementation class is also expected to define a public no-args constructor.
     *
     * @param implClass The provider implementation class name.
     */
    public PluginsSyncApiInterface(Class<? extends PluginsSyncProvider> implClass) {
        // createImplInstance receives the requested class, a fallback implementation class name
        // and the expected interface, and its result is cast to the provider type so the chain
        // continues with an instance.
        this((PluginsSyncProvider) createImplInstance(implClass,
            "com.vmware.appliance.observability.internal.impl.PluginsImpl",
            PluginsSyncProvider.class));
    }

    /**
     * Initializes a new PluginsSyncApiInterface instance with the given provider instance and the
     * default type converter implementation.
     *
     * @param impl The provider instance.
     */
    public PluginsSyncApiInterface(PluginsSyncProvider impl) {
        // Each instance built through this constructor gets its own new TypeConverterImpl, which
        // later reaches every method skeleton through getTypeConverter.
        this(impl, new TypeConverterImpl());
    }

    /**
     * Initializes a new PluginsSyncApiInterface instance with the given provider instance and
     * type converter.
     *
     * @param impl The provider instance.
     * @param converter The type converter.
     */
    public PluginsSyncApiInterface(PluginsSyncProvider impl, TypeConverter converter) {
        // The superclass call must come first so that getIdentifier and getTypeConverter return
        // values before any inner method object reads them.
        super("com.vmware.appliance.observability.internal.plugins", converter);
        // A null provider is rejected here, before any method is registered, so no registered
        // method can ever reach a null impl.
        Validate.notNull(impl);
        // impl is set before registration; doInvoke reads it only when a method is invoked, but
        // keeping this order means no registered method ever sees it unset.
        this.impl = impl;
        // Registration order follows list_names, list, get, create, delete, update; each inner
        // constructor builds its full definition, including the error type list, at this point.
        registerMethod(new ListNamesApiMethod());
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
        registerMethod(new CreateApiMethod());
        registerMethod(new DeleteApiMethod());
        // After this line the interface exposes exactly the six operations above, with no further
        // setup needed before invocation.
        registerMethod(new UpdateApiMethod());
    }
}
