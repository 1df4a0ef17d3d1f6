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
 * Server-side skeleton for interface com.vmware.appliance.observability.consumers. Registers the
 * list, get, create, delete and update methods and dispatches their invocations to a
 * {@link ConsumersProvider}.
 */
public class ConsumersApiInterface extends ApiInterfaceSkeleton {

    /** Service implementation. */
    private ConsumersProvider impl;

    private class ListApiMethod extends ApiMethodSkeleton {

        public ListApiMethod() {
            super(ConsumersApiInterface.this.getIdentifier(),
                  "list",
                  ConsumersDefinitions.__listInput,
                  ConsumersDefinitions.__listOutput,
                  ConsumersApiInterface.this.getTypeConverter(),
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
                      }),
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(InvocationContext invocationContext, StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            ConsumersApiInterface.this.impl.list(new AsyncContextImpl<List<ConsumersTypes.Summary>>(
                    ConsumersApiInterface.this.getTypeConverter(), ConsumersDefinitions.__listOutput,
                    invocationContext, asyncHandle, this));
        }
    }

    private class GetApiMethod extends ApiMethodSkeleton {

        public GetApiMethod() {
            super(ConsumersApiInterface.this.getIdentifier(),
                  "get",
                  ConsumersDefinitions.__getInput,
                  ConsumersDefinitions.__getOutput,
                  ConsumersApiInterface.this.getTypeConverter(),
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
                              return StructDefinitions.notFound;
                          }
                      },
                      new TypeReference<StructType>() {
                          @Override
                          public StructType resolve() {
                              return StructDefinitions.error;
                          }
                      }),
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(InvocationContext invocationContext, StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    ConsumersDefinitions.__getInput, ConsumersApiInterface.this.getTypeConverter());
            String name = (String) extr.valueForField("name");
            ConsumersApiInterface.this.impl.get(name, new AsyncContextImpl<ConsumersTypes.Info>(
                    ConsumersApiInterface.this.getTypeConverter(), ConsumersDefinitions.__getOutput,
                    invocationContext, asyncHandle, this));
        }
    }

    private class CreateApiMethod extends ApiMethodSkeleton {

        public CreateApiMethod() {
            super(ConsumersApiInterface.this.getIdentifier(),
                  "create",
                  ConsumersDefinitions.__createInput,
                  ConsumersDefinitions.__createOutput,
                  ConsumersApiInterface.this.getTypeConverter(),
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
                              return StructDefinitions.invalidRequest;
                          }
                      },
                      new TypeReference<StructType>() {
                          @Override
                          public StructType resolve() {
                              return StructDefinitions.error;
                          }
                      }),
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(InvocationContext invocationContext, StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    ConsumersDefinitions.__createInput, ConsumersApiInterface.this.getTypeConverter());
            ConsumersTypes.CreateSpec spec = (ConsumersTypes.CreateSpec) extr.valueForField("spec");
            ConsumersApiInterface.this.impl.create(spec, new AsyncContextImpl<Void>(
                    ConsumersApiInterface.this.getTypeConverter(), ConsumersDefinitions.__createOutput,
                    invocationContext, asyncHandle, this));
        }
    }

    private class DeleteApiMethod extends ApiMethodSkeleton {

        public DeleteApiMethod() {
            super(ConsumersApiInterface.this.getIdentifier(),
                  "delete",
                  ConsumersDefinitions.__deleteInput,
                  ConsumersDefinitions.__deleteOutput,
                  ConsumersApiInterface.this.getTypeConverter(),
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
                      }),
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(InvocationContext invocationContext, StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    ConsumersDefinitions.__deleteInput, ConsumersApiInterface.this.getTypeConverter());
            String name = (String) extr.valueForField("name");
            ConsumersApiInterface.this.impl.delete(name, new AsyncContextImpl<Void>(
                    ConsumersApiInterface.this.getTypeConverter(), ConsumersDefinitions.__deleteOutput,
                    invocationContext, asyncHandle, this));
        }
    }

    private class UpdateApiMethod extends ApiMethodSkeleton {

        public UpdateApiMethod() {
            super(ConsumersApiInterface.this.getIdentifier(),
                  "update",
                  ConsumersDefinitions.__updateInput,
                  ConsumersDefinitions.__updateOutput,
                  ConsumersApiInterface.this.getTypeConverter(),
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
                              return StructDefinitions.invalidRequest;
                          }
                      },
                      new TypeReference<StructType>() {
                          @Override
                          public StructType resolve() {
                              return StructDefinitions.error;
                          }
                      }),
                  MethodDefinition.TaskSupport.NONE);
        }

        public void doInvoke(InvocationContext invocationContext, StructValue inStruct,
                             AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct,
                    ConsumersDefinitions.__updateInput, ConsumersApiInterface.this.getTypeConverter());
            String name = (String) extr.valueForField("name");
            ConsumersTypes.UpdateSpec spec = (ConsumersTypes.UpdateSpec) extr.valueForField("spec");
            ConsumersApiInterface.this.impl.update(name, spec, new AsyncContextImpl<Void>(
                    ConsumersApiInterface.this.getTypeConverter(), ConsumersDefinitions.__updateOutput,
                    invocationContext, asyncHandle, this));
        }
    }

    /**
     * Creates the skeleton for a provider instance, with a new TypeConverterImpl.
     */
    public ConsumersApiInterface(ConsumersProvider impl) {
        this(impl, new TypeConverterImpl());
    }

    public ConsumersApiInterface(ConsumersProvider impl, TypeConverter typeConverter) {
        super("com.vmware.appliance.observability.consumers", typeConverter);
        Validate.notNull(impl);
        this.impl = impl;
        registerMethod(new ListApiMethod());
        registerMethod(new GetApiMethod());
        registerMethod(new CreateApiMethod());
        registerMethod(new DeleteApiMethod());
        registerMethod(new UpdateApiMethod());
    }
}
