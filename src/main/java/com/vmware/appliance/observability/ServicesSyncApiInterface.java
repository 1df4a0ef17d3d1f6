/*
 * Exposes a provider object as the remote interface "com.vmware.appliance.observability.services"
 * by registering one handler each for list, get, create, delete and update. Each handler reads its
 * named fields out of the incoming struct according to the matching input definition. It then
 * calls the provider method of the same name and converts any return value against the output
 * definition, or answers with the void value when the method returns nothing. A RuntimeException
 * raised in the try block becomes an error result on the same async handle. The constructors chain
 * down to the two-argument one, which stores a non-null provider before creating and registering
 * the handlers.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.internal.bindings.StructValueExtractor;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;

/**
 * Server-side metadata and routing to java class providing an synchronous implementation.
 */
public class ServicesSyncApiInterface
         extends com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton {
    /**
     * The provider that every handler delegates to; the last constructor assigns it once, before
     * any handler is registered, so doInvoke never sees it unset.
     */
    private ServicesSyncProvider impl;

    /**
     * Handler for "list", whose declared errors are the unauthorized and generic error structures;
     * each anonymous TypeReference reads its StructDefinitions field only when resolve is called
     * rather than at construction.
     */
    private class ListApiMethod
             extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public ListApiMethod() {
            super(getIdentifier(),
                  "list",
                  ServicesDefinitions.__listInput,
                  ServicesDefinitions.__listOutput,
                  getTypeConverter(),
                  java.util.Arrays.asList(
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                           }
                       },
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.error;
                           }
                       })
                  ,
                  MethodDefinition.TaskSupport.NONE);
        }

        /**
         * The incoming struct is not read because list takes no fields besides the invocation
         * context; the returned summaries are converted against the list output definition using a
         * ConversionContext built from the caller's execution context.
         */
        public void doInvoke(
                InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            try {
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newResult(getTypeConverter().convertToVapi(impl.list(invocationContext), ServicesDefinitions.__listOutput, new TypeConverter.ConversionContext(invocationContext.getExecutionContext()))));
            } catch (RuntimeException ex) {
                // Exceptions from the provider or from output conversion are turned into an error
                // value here instead of escaping to the caller, so the handle still receives a
                // result on that path.
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex, invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Handler for "get"; its declared errors add the not-found structure between unauthorized and
     * the generic error, matching the NotFound case documented on the provider's get.
     */
    private class GetApiMethod
             extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public GetApiMethod() {
            super(getIdentifier(),
                  "get",
                  ServicesDefinitions.__getInput,
                  ServicesDefinitions.__getOutput,
                  getTypeConverter(),
                  java.util.Arrays.asList(
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                           }
                       },
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                           }
                       },
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.error;
                           }
                       })
                  ,
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(
                InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            // The extractor binds the raw struct to the get input definition, so field lookups by
            // name follow that definition; this step sits before the try block, so only the
            // provider call and output conversion are covered by the catch.
            StructValueExtractor extr = new StructValueExtractor(inStruct, ServicesDefinitions.__getInput, getTypeConverter());
            // The field key must match the input definition's field name exactly, and the cast
            // assumes the converter produced a String for it.
            String name = (String) extr.valueForField("name");
            try {
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newResult(getTypeConverter().convertToVapi(impl.get(name, invocationContext), ServicesDefinitions.__getOutput, new TypeConverter.ConversionContext(invocationContext.getExecutionContext()))));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex, invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Handler for "create", declaring unauthorized and generic error as its possible failures.
     */
    private class CreateApiMethod
             extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public CreateApiMethod() {
            super(getIdentifier(),
                  "create",
                  ServicesDefinitions.__createInput,
                  ServicesDefinitions.__createOutput,
                  getTypeConverter(),
                  java.util.Arrays.asList(
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                           }
                       },
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.error;
                           }
                       })
                  ,
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(
                InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, ServicesDefinitions.__createInput, getTypeConverter());
            // The spec field is converted into the binding-side CreateSpec type before the
            // provider sees it.
            ServicesTypes.CreateSpec spec = (ServicesTypes.CreateSpec) extr.valueForField("spec");
            try {
                // Create returns nothing, so success is signalled only by reaching the next
                // statement without an exception.
                impl.create(spec, invocationContext);
                // The shared VoidValue instance stands in for the empty result, because the output
                // definition carries no data.
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newResult(VoidValue.getInstance()));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex, invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Handler for "delete", with the same declared errors as create.
     */
    private class DeleteApiMethod
             extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public DeleteApiMethod() {
            super(getIdentifier(),
                  "delete",
                  ServicesDefinitions.__deleteInput,
                  ServicesDefinitions.__deleteOutput,
                  getTypeConverter(),
                  java.util.Arrays.asList(
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                           }
                       },
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.error;
                           }
                       })
                  ,
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(
                InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, ServicesDefinitions.__deleteInput, getTypeConverter());
            String name = (String) extr.valueForField("name");
            try {
                // The provider receives only the extracted name; as with create, a normal return
                // is reported as a void result.
                impl.delete(name, invocationContext);
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newResult(VoidValue.getInstance()));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex, invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * Handler for "update", the only operation here that reads two input fields.
     */
    private class UpdateApiMethod
             extends com.vmware.vapi.internal.bindings.ApiMethodSkeleton {
        public UpdateApiMethod() {
            super(getIdentifier(),
                  "update",
                  ServicesDefinitions.__updateInput,
                  ServicesDefinitions.__updateOutput,
                  getTypeConverter(),
                  java.util.Arrays.asList(
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                           }
                       },
                       new com.vmware.vapi.bindings.type.TypeReference<StructType>() {
                           @Override
                           public StructType resolve() {
                               return com.vmware.vapi.std.errors.StructDefinitions.error;
                           }
                       })
                  ,
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(
                InvocationContext invocationContext,
                com.vmware.vapi.data.StructValue inStruct,
                AsyncHandle<com.vmware.vapi.core.MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, ServicesDefinitions.__updateInput, getTypeConverter());
            String name = (String) extr.valueForField("name");
            // Status is extracted by name from the same extractor as the name, and the cast
            // expects the converter to yield a ServicesTypes.Status.
            ServicesTypes.Status status = (ServicesTypes.Status) extr.valueForField("status");
            try {
                // Both extracted arguments are passed in the order the provider's update signature
                // declares them.
                impl.update(name, status, invocationContext);
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newResult(VoidValue.getInstance()));
            } catch (RuntimeException ex) {
                asyncHandle.setResult(
                     com.vmware.vapi.core.MethodResult.newErrorResult(toErrorValue(ex, invocationContext.getExecutionContext())));
            }
        }
    }

    /**
     * The cast on null is required because null would otherwise match both single-argument
     * constructors, the Class one and the provider one, and the call would be ambiguous.
     */
    public ServicesSyncApiInterface() {
        this((Class<? extends ServicesSyncProvider>)null);
    }

    /**
     * The given class, a class name and the expected provider interface go to the inherited
     * createImplInstance; its result is cast so that the provider-instance constructor is chosen
     * next.
     */
    public ServicesSyncApiInterface(Class<? extends ServicesSyncProvider> implClass) {
        this((ServicesSyncProvider) createImplInstance(implClass, "com.vmware.appliance.observability.impl.ServicesImpl", ServicesSyncProvider.class));
    }

    /**
     * Without an explicit converter, a new TypeConverterImpl is supplied for all field extraction
     * and result conversion.
     */
    public ServicesSyncApiInterface(ServicesSyncProvider impl) {
        this(impl, new TypeConverterImpl());
    }

    /**
     * The super call fixes the interface identifier and converter before anything else, and the
     * inner handler constructors rely on both through getIdentifier and getTypeConverter.
     */
    public ServicesSyncApiInterface(ServicesSyncProvider impl, TypeConverter converter) {
        super("com.vmware.appliance.observability.services", converter);
        // A null provider is rejected here, before any handler exists that could dereference it.
        com.vmware.vapi.internal.util.Validate.notNull(impl);
        this.impl = impl;
        // Handlers are created only after super and the impl assignment, because their
        // constructors read state from this enclosing instance; registration order follows the
        // operations list, get, create, delete, update.
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
        registerMethod(new CreateApiMethod());
        registerMethod(new DeleteApiMethod());
        registerMethod(new UpdateApiMethod());
    }
}
