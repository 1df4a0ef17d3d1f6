/*
 * Server-side dispatch for the plugins interface: the outer class is registered under the
 * identifier "com.vmware.appliance.observability.internal.plugins", holds one PluginsProvider and
 * registers six method objects, one per operation. Each method object declares its wire name, its
 * input and output struct definitions, the converter and the error structs it may report. On a
 * call, doInvoke pulls the arguments out of the incoming StructValue, casts them to Java types and
 * hands them to the provider with an AsyncContextImpl built around the caller's handle. The
 * provider finishes the call through that context, not by returning a value. Every constructor
 * chains down to the two-argument one, which stores impl before it registers any method.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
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

import java.util.Arrays;

/**
 * The skeleton supplies getIdentifier, getTypeConverter, registerMethod and createImplInstance,
 * all used below. The six method classes are non-static inner classes so that they can reach the
 * outer identifier, converter and impl.
 */
public class PluginsApiInterface extends ApiInterfaceSkeleton {

    /**
     * Receives every dispatched call. The method objects do not copy it; each doInvoke reads
     * PluginsApiInterface.this.impl when it runs, so impl has to be set before any call can
     * arrive.
     */
    private PluginsProvider impl;

    /**
     * Handles list_names. It takes no arguments, so doInvoke builds no extractor and never reads
     * inStruct.
     */
    private class ListNamesApiMethod extends ApiMethodSkeleton {
        public ListNamesApiMethod() {
            // Arguments in order: interface identifier, wire name, input and output definitions,
            // converter, the error structs this operation may report, and NONE for task support.
            // The wire name is the snake_case string "list_names", not the Java name listNames,
            // and it is the name this method is registered under.
            super(PluginsApiInterface.this.getIdentifier(),
                  "list_names",
                  PluginsDefinitions.__listNamesInput,
                  PluginsDefinitions.__listNamesOutput,
                  PluginsApiInterface.this.getTypeConverter(),
                   Arrays.asList(
                                         new TypeReference<StructType>() {
                    // Each error entry is an anonymous TypeReference. Its resolve returns a
                    // standard error struct definition, so that definition is read only when
                    // resolve is called, not when this constructor runs.
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.error;
                    }
                }
                                     ), MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Receives the decoded input struct and the caller's handle. Nothing is returned here; the
         * outcome reaches asyncHandle only through the context given to the provider.
         */
        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // The context gets the same output definition passed to super, __listNamesOutput,
            // along with the converter, the caller's handle (passed as a raw AsyncHandle) and this
            // method object. If the two definitions differed, the declared output and the output
            // handed to the context would disagree.
            PluginsApiInterface.this.impl.listNames(
                                                new AsyncContextImpl(
                                                      PluginsApiInterface.this.getTypeConverter(),
                                                      PluginsDefinitions.__listNamesOutput,
                                                      invocationContext,
                                                      (AsyncHandle) asyncHandle,
                                                      this));
        }
    }

    /**
     * Same shape as ListNamesApiMethod, for the wire name "list". Only the definitions and the
     * provider call differ, and the declared errors are again unauthorized and error.
     */
    private class ListApiMethod extends ApiMethodSkeleton {
        public ListApiMethod() {
            super(PluginsApiInterface.this.getIdentifier(),
                  "list",
                  PluginsDefinitions.__listInput,
                  PluginsDefinitions.__listOutput,
                  PluginsApiInterface.this.getTypeConverter(),
                   Arrays.asList(
                                         new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.error;
                    }
                }
                                     ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // The provider gets only the context, typed for List<PluginsTypes.Summary>, and is
            // bound here to __listOutput.
            PluginsApiInterface.this.impl.list(
                                                new AsyncContextImpl(
                                                      PluginsApiInterface.this.getTypeConverter(),
                                                      PluginsDefinitions.__listOutput,
                                                      invocationContext,
                                                      (AsyncHandle) asyncHandle,
                                                      this));
        }
    }

    /**
     * Handles get, the first operation that takes an argument. It declares notFound between
     * unauthorized and error.
     */
    private class GetApiMethod extends ApiMethodSkeleton {
        public GetApiMethod() {
            super(PluginsApiInterface.this.getIdentifier(),
                  "get",
                  PluginsDefinitions.__getInput,
                  PluginsDefinitions.__getOutput,
                  PluginsApiInterface.this.getTypeConverter(),
                   Arrays.asList(
                                         new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.error;
                    }
                }
                                     ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            // The extractor reads inStruct against __getInput, the same input definition given to
            // super, so field lookup and conversion follow that struct's layout.
            StructValueExtractor extr =
                    new StructValueExtractor(inStruct,
                                              PluginsDefinitions.__getInput,
                                              PluginsApiInterface.this.getTypeConverter());
            // The string "name" has to match the field declared in __getInput. The value is cast
            // directly to String, so if the converter produced another type this line would throw
            // ClassCastException.
            String name = (String) extr.valueForField("name");
            // The extracted name goes to the provider unchanged; this layer does no check on it.
            PluginsApiInterface.this.impl.get(
                                                name,
                                                new AsyncContextImpl(
                                                      PluginsApiInterface.this.getTypeConverter(),
                                                      PluginsDefinitions.__getOutput,
                                                      invocationContext,
                                                      (AsyncHandle) asyncHandle,
                                                      this));
        }
    }

    /**
     * Handles create, which declares six error structs: the same set as update, except that
     * alreadyExists stands where update has notFound.
     */
    private class CreateApiMethod extends ApiMethodSkeleton {
        public CreateApiMethod() {
            super(PluginsApiInterface.this.getIdentifier(),
                  "create",
                  PluginsDefinitions.__createInput,
                  PluginsDefinitions.__createOutput,
                  PluginsApiInterface.this.getTypeConverter(),
                   Arrays.asList(
                                         new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.alreadyExists;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.error;
                    }
                }
                                     ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr =
                    new StructValueExtractor(inStruct,
                                              PluginsDefinitions.__createInput,
                                              PluginsApiInterface.this.getTypeConverter());
            // The converter produces the "spec" field, and the cast assumes __createInput declares
            // that field as the CreateSpec struct.
            PluginsTypes.CreateSpec spec = (PluginsTypes.CreateSpec) extr.valueForField("spec");
            // The output type is Void, so the provider signals only completion or an error through
            // this context.
            PluginsApiInterface.this.impl.create(
                                                spec,
                                                new AsyncContextImpl(
                                                      PluginsApiInterface.this.getTypeConverter(),
                                                      PluginsDefinitions.__createOutput,
                                                      invocationContext,
                                                      (AsyncHandle) asyncHandle,
                                                      this));
        }
    }

    /**
     * Handles delete. Like get it takes one "name" argument; it declares notFound and
     * resourceBusy, but not the invalidRequest or invalidArgument errors that create and update
     * declare.
     */
    private class DeleteApiMethod extends ApiMethodSkeleton {
        public DeleteApiMethod() {
            super(PluginsApiInterface.this.getIdentifier(),
                  "delete",
                  PluginsDefinitions.__deleteInput,
                  PluginsDefinitions.__deleteOutput,
                  PluginsApiInterface.this.getTypeConverter(),
                   Arrays.asList(
                                         new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.error;
                    }
                }
                                     ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr =
                    new StructValueExtractor(inStruct,
                                              PluginsDefinitions.__deleteInput,
                                              PluginsApiInterface.this.getTypeConverter());
            String name = (String) extr.valueForField("name");
            PluginsApiInterface.this.impl.delete(
                                                name,
                                                new AsyncContextImpl(
                                                      PluginsApiInterface.this.getTypeConverter(),
                                                      PluginsDefinitions.__deleteOutput,
                                                      invocationContext,
                                                      (AsyncHandle) asyncHandle,
                                                      this));
        }
    }

    /**
     * Handles update, the only operation here that takes two arguments.
     */
    private class UpdateApiMethod extends ApiMethodSkeleton {
        public UpdateApiMethod() {
            super(PluginsApiInterface.this.getIdentifier(),
                  "update",
                  PluginsDefinitions.__updateInput,
                  PluginsDefinitions.__updateOutput,
                  PluginsApiInterface.this.getTypeConverter(),
                   Arrays.asList(
                                         new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                    }
                },
                  new TypeReference<StructType>() {
                    @Override
                    public StructType resolve() {
                        return com.vmware.vapi.std.errors.StructDefinitions.error;
                    }
                }
                                     ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext,
                             StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr =
                    new StructValueExtractor(inStruct,
                                              PluginsDefinitions.__updateInput,
                                              PluginsApiInterface.this.getTypeConverter());
            String name = (String) extr.valueForField("name");
            // spec is cast to UpdateSpec, not CreateSpec, following the separate __updateInput
            // definition.
            PluginsTypes.UpdateSpec spec = (PluginsTypes.UpdateSpec) extr.valueForField("spec");
            // The provider receives name, then spec, then the context, matching the parameter
            // order of PluginsProvider.update.
            PluginsApiInterface.this.impl.update(
                                                name,
                                                spec,
                                                new AsyncContextImpl(
                                                      PluginsApiInterface.this.getTypeConverter(),
                                                      PluginsDefinitions.__updateOutput,
                                                      invocationContext,
                                                      (AsyncHandle) asyncHandle,
                                                      this));
        }
    }

    public PluginsApiInterface() {
        // Passes a null class to the Class constructor. The cast to raw Class is needed because a
        // bare null would match both the Class and the PluginsProvider one-argument constructors,
        // and Java would reject the call as ambiguous.
        this((Class) null);
    }

    public PluginsApiInterface(Class<? extends PluginsProvider> implClass) {
        // createImplInstance receives the given class, the fully qualified name of a default
        // provider class and the expected PluginsProvider type. Its result is cast to
        // PluginsProvider and passed to the next constructor.
        this((PluginsProvider) createImplInstance(implClass, "com.vmware.appliance.observability.internal.impl.PluginsImpl", PluginsProvider.class));
    }

    public PluginsApiInterface(PluginsProvider impl) {
        // When the caller supplies no converter, a new TypeConverterImpl is used.
        this(impl, new TypeConverterImpl());
    }
    public PluginsApiInterface(PluginsProvider impl, TypeConverter converter) {
        // The identifier and converter go to the skeleton first. The method objects registered
        // below read both through getIdentifier and getTypeConverter in their own constructors.
        super("com.vmware.appliance.observability.internal.plugins", converter);

        Validate.notNull(impl);
        // impl is stored before registration, so it is already set by the time any registered
        // method can run doInvoke.
        this.impl = impl;

        // One method object per operation. Because each one's constructor calls the outer
        // getIdentifier, they can only be built after the super call above has completed.
        registerMethod(new ListNamesApiMethod());
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
        registerMethod(new CreateApiMethod());
        registerMethod(new DeleteApiMethod());
        registerMethod(new UpdateApiMethod());
    }
}
