/*
 * Exposes the services operations list, get, create, delete and update on the server side by
 * adapting incoming calls to a ServicesProvider. The constructor chain settles on a provider and a
 * TypeConverter, then registers one method object per operation. Each method object declares its
 * input and output types and its possible errors. When called, it unpacks the named fields from
 * the incoming struct and hands them to the provider together with an async context. The provider
 * finishes the call through that context rather than by returning a value, so every doInvoke
 * returns void.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.util.Validate;

/**
 * Server-side skeleton for interface com.vmware.appliance.observability.services.
 * <p>
 * Registers the list, get, create, delete and update methods and dispatches
 * their invocations to a {@link ServicesProvider}.
 */
public class ServicesApiInterface extends
        com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton {

    /**
     * Private implementation to perform invocation of list method.
     */
    private class ListApiMethod extends
            com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        /**
         * Constructor for the ListApiMethod.
         */
        public ListApiMethod() {
            // The superclass receives the interface identifier, the operation name, the input and
            // output struct types, the converter and the list of error types this operation can
            // report. The outer instance's super constructor must already have run, because
            // getIdentifier and getTypeConverter are read here.
            super(
                    ServicesApiInterface.this.getIdentifier(),
                    "list",
                    ServicesDefinitions.__listInput,
                    ServicesDefinitions.__listOutput,
                    ServicesApiInterface.this.getTypeConverter(),
                    java.util.Arrays.<com.vmware.vapi.bindings.type.Type> asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            // Each error type is wrapped in a TypeReference whose resolve returns
                            // the shared struct definition, so the definition is only read when
                            // resolve is called and not when this list is built.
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
                    com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * The list operation has no input fields, so inStruct is never read and the provider
         * receives only the async context.
         */
        public void doInvoke(
                com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // The context bundles the converter, the output type, the call's invocation context,
            // the handle and this method. The provider's result is therefore converted using
            // __listOutput before it reaches asyncHandle.
            ServicesApiInterface.this.impl
                .list(new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl<>(ServicesApiInterface.this.getTypeConverter(),
                          ServicesDefinitions.__listOutput,
                          invocationContext, asyncHandle,
                          this));
        }
    }

    /**
     * Private implementation to perform invocation of get method.
     */
    private class GetApiMethod extends
            com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        /**
         * Constructor for the GetApiMethod.
         */
        public GetApiMethod() {
            // Mirrors the list registration, except the error list also names notFound, so a
            // lookup of an unknown name can be reported as that specific error instead of the
            // generic one.
            super(
                    ServicesApiInterface.this.getIdentifier(),
                    "get",
                    ServicesDefinitions.__getInput,
                    ServicesDefinitions.__getOutput,
                    ServicesApiInterface.this.getTypeConverter(),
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
                    com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Reads the single name field from the incoming struct and passes it with a context typed
         * by __getOutput, through which the provider delivers the Info result.
         */
        public void doInvoke(
                com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // The extractor reads fields by the layout of __getInput, so field names used below
            // must match that definition exactly.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr =
                new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct,
                        ServicesDefinitions.__getInput,
                        ServicesApiInterface.this.getTypeConverter());
            // The cast assumes the name field converts to a Java String. If the definition gave
            // the field a different type, this cast would throw ClassCastException before the
            // provider is called.
            java.lang.String name = (java.lang.String) extr.valueForField("name");
            ServicesApiInterface.this.impl
                .get(name, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl<>(ServicesApiInterface.this.getTypeConverter(),
                          ServicesDefinitions.__getOutput,
                          invocationContext, asyncHandle,
                          this));
        }
    }

    /**
     * Private implementation to perform invocation of create method.
     */
    private class CreateApiMethod extends
            com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        /**
         * Constructor for the CreateApiMethod.
         */
        public CreateApiMethod() {
            // The create operation declares only the unauthorized and generic error types, which
            // is the same pair as list, delete and update.
            super(
                    ServicesApiInterface.this.getIdentifier(),
                    "create",
                    ServicesDefinitions.__createInput,
                    ServicesDefinitions.__createOutput,
                    ServicesApiInterface.this.getTypeConverter(),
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
                    com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        /**
         * Unpacks the spec struct and forwards it. The output type __createOutput carries no
         * value, matching the provider's AsyncContext of Void.
         */
        public void doInvoke(
                com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            com.vmware.vapi.internal.bindings.StructValueExtractor extr =
                new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct,
                        ServicesDefinitions.__createInput,
                        ServicesApiInterface.this.getTypeConverter());
            // The converter is expected to turn the spec field into a CreateSpec object; the cast
            // fails if __createInput describes the field otherwise.
            com.vmware.appliance.observability.ServicesTypes.CreateSpec spec = (com.vmware.appliance.observability.ServicesTypes.CreateSpec) extr.valueForField("spec");
            ServicesApiInterface.this.impl
                .create(spec, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl<>(ServicesApiInterface.this.getTypeConverter(),
                          ServicesDefinitions.__createOutput,
                          invocationContext, asyncHandle,
                          this));
        }
    }

    /**
     * Private implementation to perform invocation of delete method.
     */
    private class DeleteApiMethod extends
            com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        /**
         * Constructor for the DeleteApiMethod.
         */
        public DeleteApiMethod() {
            // The delete operation takes a name like get, but does not list notFound among its
            // declared errors.
            super(
                    ServicesApiInterface.this.getIdentifier(),
                    "delete",
                    ServicesDefinitions.__deleteInput,
                    ServicesDefinitions.__deleteOutput,
                    ServicesApiInterface.this.getTypeConverter(),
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
                    com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(
                com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // Builds the extractor over __deleteInput; reading a field against the wrong input
            // definition would misread or fail.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr =
                new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct,
                        ServicesDefinitions.__deleteInput,
                        ServicesApiInterface.this.getTypeConverter());
            // As in get, the name field must convert to a String for this cast to succeed.
            java.lang.String name = (java.lang.String) extr.valueForField("name");
            ServicesApiInterface.this.impl
                .delete(name, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl<>(ServicesApiInterface.this.getTypeConverter(),
                          ServicesDefinitions.__deleteOutput,
                          invocationContext, asyncHandle,
                          this));
        }
    }

    /**
     * Private implementation to perform invocation of update method.
     */
    private class UpdateApiMethod extends
            com.vmware.vapi.internal.bindings.ApiMethodSkeleton {

        /**
         * Constructor for the UpdateApiMethod.
         */
        public UpdateApiMethod() {
            // The update operation is registered with the same two error types as create and
            // delete, and without task support.
            super(
                    ServicesApiInterface.this.getIdentifier(),
                    "update",
                    ServicesDefinitions.__updateInput,
                    ServicesDefinitions.__updateOutput,
                    ServicesApiInterface.this.getTypeConverter(),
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
                    com.vmware.vapi.core.MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(
                com.vmware.vapi.bindings.server.InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                com.vmware.vapi.core.AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // The update operation is the only one here that reads two fields, and both come from
            // the same extractor over __updateInput.
            com.vmware.vapi.internal.bindings.StructValueExtractor extr =
                new com.vmware.vapi.internal.bindings.StructValueExtractor(inStruct,
                        ServicesDefinitions.__updateInput,
                        ServicesApiInterface.this.getTypeConverter());
            java.lang.String name = (java.lang.String) extr.valueForField("name");
            // The status field is cast to the ServicesTypes.Status type. Its values come from the
            // converter, not from this class.
            com.vmware.appliance.observability.ServicesTypes.Status status = (com.vmware.appliance.observability.ServicesTypes.Status) extr.valueForField("status");
            // The arguments go to the provider in the order name, status, context, which matches
            // the update signature in ServicesProvider.
            ServicesApiInterface.this.impl
                .update(name, status, new com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl<>(ServicesApiInterface.this.getTypeConverter(),
                          ServicesDefinitions.__updateOutput,
                          invocationContext, asyncHandle,
                          this));
        }
    }


    /**
     * Creates ApiInterfaceSkeleton for the abstract API specified by
     * ServicesProvider, using the default implementation
     * com.vmware.appliance.observability.impl.ServicesImpl.
     */
    public ServicesApiInterface() {
        // The cast is needed because a bare null would match both the Class and the
        // ServicesProvider single-argument constructors, and the call would not compile. With the
        // cast, null selects the Class overload, which falls back to the default implementation.
        this((Class<? extends ServicesProvider>) null);
    }

    /**
     * Creates ApiInterfaceSkeleton for the abstract API specified by
     * ServicesProvider with a specified implementation class.
     * If the implClass is null, then the default implementation is used,
     * as described in {@link #ServicesApiInterface() }.
     *
     * @param implClass Class of the implementation to use.
     */
    public ServicesApiInterface(Class<? extends ServicesProvider> implClass) {
        // createImplInstance receives the requested class, the fully qualified default class name
        // used when implClass is null, and ServicesProvider.class as the expected type. Its result
        // feeds the provider-only constructor.
        this(
            createImplInstance(
                    implClass,
                    "com.vmware.appliance.observability.impl.ServicesImpl",
                    ServicesProvider.class));
    }

    /**
     * Creates new ApiInterfaceSkeleton for the abstract API specified by
     * ServicesProvider with a new TypeConverterImpl.
     *
     * @param impl Implementation of ServicesProvider
     */
    public ServicesApiInterface(ServicesProvider impl) {
        // Each instance created this way gets its own new TypeConverterImpl. This converter is
        // shared by all five registered methods for their conversions.
        this(impl, new TypeConverterImpl());
    }

    /**
     * Creates new ApiInterfaceSkeleton for the abstract API specified by
     * ServicesProvider with a specified TypeConverter.
     *
     * @param impl Implementation of ServicesProvider
     * @param typeConverter TypeConverter to use for converting between
     * DataValues and Java classes
     */
    public ServicesApiInterface(ServicesProvider impl,
                               TypeConverter typeConverter) {
        // The super call must come first and fixes the interface identifier. The same identifier
        // string is what ServicesStub sends calls to, so renaming it on one side alone breaks
        // dispatch.
        super("com.vmware.appliance.observability.services", typeConverter);

        // Rejecting a null provider here means each doInvoke can call impl without a null check.
        Validate.notNull(impl);
        // The field is read by the inner method classes on every invocation, not when they are
        // constructed, so it is set once here and shared by all five operations.
        this.impl = impl;
        // Each inner method object is created after super has run, because its constructor reads
        // the outer identifier and converter. All five must be registered for their operation
        // names to be dispatchable.
        this.registerMethod(new ListApiMethod());
        this.registerMethod(new GetApiMethod());
        this.registerMethod(new CreateApiMethod());
        this.registerMethod(new DeleteApiMethod());
        this.registerMethod(new UpdateApiMethod());
    }

    /** Service implementation. */
    private ServicesProvider impl;
}
