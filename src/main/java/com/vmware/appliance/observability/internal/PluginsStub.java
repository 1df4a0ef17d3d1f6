/*
 * Client-side proxy that turns each Plugins operation into a remote vAPI call against the
 * interface named com.vmware.appliance.observability.internal.plugins. Every operation has four
 * overloads: blocking or callback, each with or without an InvocationConfig. The overloads without
 * a config forward null to the ones that take it, so only the config-taking versions hold logic.
 * Those versions build an input structure from the matching PluginsDefinitions input type and copy
 * the arguments into it by field name. They then pass it, with the operation name, the output
 * definition and the declared error types, to the inherited invokeMethod or invokeMethodAsync.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;
import com.vmware.vapi.internal.bindings.TypeConverter;

import java.util.Arrays;

/**
 * Declares no fields of its own; ifaceId and converter, used in every method below, are inherited
 * from Stub. The class therefore keeps no per-call state, and calls do not depend on one another.
 */
public class PluginsStub extends Stub implements Plugins {

    /**
     * Main constructor: hands the base class the interface identifier for this stub, together with
     * the provider, converter and configuration. Each MethodIdentifier built below pairs the
     * inherited ifaceId with an operation name such as list_names or get.
     */
    public PluginsStub(ApiProvider apiProvider, TypeConverter converter,
            StubConfigurationBase config) {
        // The identifier is a string literal, so changing it retargets every operation of this
        // stub at once.
        super(apiProvider, converter, new InterfaceIdentifier("com.vmware.appliance.observability.internal.plugins"), config);
    }

    /**
     * Convenience constructor for callers without a TypeConverter; it forwards null as the
     * converter argument to the main constructor.
     */
    public PluginsStub(ApiProvider provider, StubConfigurationBase config) {
        this(provider, null, config);
    }

    /**
     * Blocking listNames without per-call options. The cast on null is required: a bare null would
     * fit both listNames(InvocationConfig) and listNames(AsyncCallback), and the call would not
     * compile.
     */
    @Override
    public java.util.List<String> listNames() {
        return listNames((InvocationConfig)null);
    }

    /**
     * Blocking list_names call. Nothing is added to the builder, so the input structure carries no
     * fields, and the returned list is whatever invokeMethod converts from the list_names output
     * definition.
     */
    @Override
    public java.util.List<String> listNames(InvocationConfig _ctx) {
        // The builder is seeded with this operation's input definition and the converter, so any
        // fields added to it are shaped by that definition.
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__listNamesInput, converter);
        // Declared null and then assigned straight from invokeMethod, so this method returns
        // exactly what that call yields.
        java.util.List<String> result = null;
        // invokeMethod takes, in order, the method identifier, the filled builder, the input and
        // output definitions, the declared error types and the per-call config. list_names
        // declares only two error types: unauthorized and the generic error.
        result = invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "list_names"),
                strBuilder,
                PluginsDefinitions.__listNamesInput,
                PluginsDefinitions.__listNamesOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            // resolve() runs only when something asks the reference for its type,
                            // so the error struct definition is read at that point, not when this
                            // list is built.
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // The generic error type sits last in this list, as it does in
                                // every error list in this stub.
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx);
        return result;
    }

    /**
     * Callback form of listNames without options; it delegates with a null InvocationConfig to the
     * two-argument overload below.
     */
    @Override
    public void listNames(
            com.vmware.vapi.bindings.client.AsyncCallback<java.util.List<String>> _callback) {
        listNames(_callback, (InvocationConfig)null);
    }

    /**
     * Asynchronous list_names. It builds the same empty input as the blocking version, but calls
     * invokeMethodAsync with _callback as the last argument. The method itself returns nothing;
     * the list or the error goes to the callback.
     */
    @Override
    public void listNames(
            com.vmware.vapi.bindings.client.AsyncCallback<java.util.List<String>> _callback,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__listNamesInput, converter);
        // Arguments match the blocking invokeMethod call, with _callback appended after _ctx. The
        // error list is identical to the blocking overload's, so both forms declare the same error
        // types.
        invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "list_names"),
                strBuilder,
                PluginsDefinitions.__listNamesInput,
                PluginsDefinitions.__listNamesOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // Same unauthorized entry as the blocking list_names.
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx,
                _callback);
    }

    /**
     * Blocking list without options. As with listNames, the cast picks list(InvocationConfig) over
     * list(AsyncCallback), which a bare null would make ambiguous.
     */
    @Override
    public java.util.List<PluginsTypes.Summary> list() {
        return list((InvocationConfig)null);
    }

    /**
     * Blocking list call. The input is empty, as in list_names, but the output is converted
     * against __listOutput into Summary entries instead of plain strings.
     */
    @Override
    public java.util.List<PluginsTypes.Summary> list(InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__listInput, converter);
        // Assigned directly from invokeMethod; the null initial value is never returned on its
        // own.
        java.util.List<PluginsTypes.Summary> result = null;
        // Declares the same pair of error types as list_names: unauthorized, then the generic
        // error.
        result = invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "list"),
                strBuilder,
                PluginsDefinitions.__listInput,
                PluginsDefinitions.__listOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // Generic error last, as in every other list here.
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx);
        return result;
    }

    /**
     * Callback form of list without options; it delegates with a null config.
     */
    @Override
    public void list(
            com.vmware.vapi.bindings.client.AsyncCallback<java.util.List<PluginsTypes.Summary>> _callback) {
        list(_callback, (InvocationConfig)null);
    }

    /**
     * Asynchronous list. It uses the same empty input and the same error pair as the blocking
     * list, and the Summary list is handed to _callback instead of being returned.
     */
    @Override
    public void list(
            com.vmware.vapi.bindings.client.AsyncCallback<java.util.List<PluginsTypes.Summary>> _callback,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__listInput, converter);
        // Identical arguments to the blocking list, plus _callback after _ctx.
        invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "list"),
                strBuilder,
                PluginsDefinitions.__listInput,
                PluginsDefinitions.__listOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx,
                _callback);
    }

    /**
     * Blocking get without options; it forwards name and a null config.
     */
    @Override
    public PluginsTypes.Info get(String name) {
        return get(name, (InvocationConfig)null);
    }

    /**
     * Blocking get. The plugin name is the only input, and the result is converted into a
     * PluginsTypes.Info against __getOutput.
     */
    @Override
    public PluginsTypes.Info get(String name, InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__getInput, converter);
        // The key "name" addresses a field of the input structure built from __getInput. No check
        // is made here, so whatever value name holds is passed to the builder as is.
        strBuilder.addStructField("name", name);
        PluginsTypes.Info result = null;
        // Three error types are declared, in this order: unauthorized, notFound, then the generic
        // error.
        result = invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "get"),
                strBuilder,
                PluginsDefinitions.__getInput,
                PluginsDefinitions.__getOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // notFound is declared for get, delete and update, the operations
                                // that take a name. It is not declared for list, listNames or
                                // create.
                                return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx);
        // Returns the converted Info exactly as invokeMethod produced it.
        return result;
    }

    /**
     * Callback form of get without options; it forwards name, the callback and a null config.
     */
    @Override
    public void get(String name,
            com.vmware.vapi.bindings.client.AsyncCallback<PluginsTypes.Info> _callback) {
        get(name, _callback, (InvocationConfig)null);
    }

    /**
     * Asynchronous get. It fills the same name field and declares the same three error types as
     * the blocking get, then passes _callback to invokeMethodAsync so the Info arrives through the
     * callback.
     */
    @Override
    public void get(String name,
            com.vmware.vapi.bindings.client.AsyncCallback<PluginsTypes.Info> _callback,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__getInput, converter);
        // Same "name" key as the blocking get; both overloads must use the key that __getInput
        // defines.
        strBuilder.addStructField("name", name);
        invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "get"),
                strBuilder,
                PluginsDefinitions.__getInput,
                PluginsDefinitions.__getOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // notFound, the same middle entry as in the blocking get.
                                return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx,
                _callback);
    }

    /**
     * Blocking create without options; it forwards spec with a null config.
     */
    @Override
    public void create(PluginsTypes.CreateSpec spec) {
        create(spec, (InvocationConfig)null);
    }

    /**
     * Blocking create. The spec is sent as the single input field, and the value of invokeMethod
     * is not kept, because create returns nothing to its caller.
     */
    @Override
    public void create(PluginsTypes.CreateSpec spec, InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__createInput, converter);
        // The whole CreateSpec object is added under "spec"; converting it to a wire value is left
        // to the converter the builder was given.
        strBuilder.addStructField("spec", spec);
        // create declares six error types, in this order: unauthorized, alreadyExists,
        // resourceBusy, invalidRequest, invalidArgument and the generic error. Only update
        // declares as many.
        invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "create"),
                strBuilder,
                PluginsDefinitions.__createInput,
                PluginsDefinitions.__createOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // alreadyExists is declared only by the two create methods in this
                                // stub.
                                return com.vmware.vapi.std.errors.StructDefinitions.alreadyExists;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // resourceBusy is shared with delete and update, the other
                                // operations that change state.
                                return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // invalidRequest and invalidArgument appear only for create and
                                // update, the two operations that take a spec.
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx);
    }

    /**
     * Callback form of create without options. The callback is typed Void because create has no
     * result to deliver.
     */
    @Override
    public void create(PluginsTypes.CreateSpec spec,
            com.vmware.vapi.bindings.client.AsyncCallback<Void> _callback) {
        create(spec, _callback, (InvocationConfig)null);
    }

    /**
     * Asynchronous create. It uses the same spec field and the same six error types as the
     * blocking create, and reports completion or failure through _callback.
     */
    @Override
    public void create(PluginsTypes.CreateSpec spec,
            com.vmware.vapi.bindings.client.AsyncCallback<Void> _callback,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__createInput, converter);
        strBuilder.addStructField("spec", spec);
        // Same arguments as the blocking create, plus _callback after _ctx.
        invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "create"),
                strBuilder,
                PluginsDefinitions.__createInput,
                PluginsDefinitions.__createOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.alreadyExists;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx,
                _callback);
    }

    /**
     * Blocking delete without options; it forwards name with a null config.
     */
    @Override
    public void delete(String name) {
        delete(name, (InvocationConfig)null);
    }

    /**
     * Blocking delete. Only the name is sent, and any value from invokeMethod is dropped, since
     * delete returns void.
     */
    @Override
    public void delete(String name, InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__deleteInput, converter);
        // Same "name" key as get, here resolved against __deleteInput.
        strBuilder.addStructField("name", name);
        // Declares four error types: unauthorized, notFound, resourceBusy and the generic error.
        // Unlike create and update, it declares neither invalidRequest nor invalidArgument.
        invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "delete"),
                strBuilder,
                PluginsDefinitions.__deleteInput,
                PluginsDefinitions.__deleteOutput,
                Arrays.asList(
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
                                // resourceBusy sits between notFound and the generic error,
                                // matching its position in update.
                                return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx);
    }

    /**
     * Callback form of delete without options; it forwards name, the callback and a null config.
     */
    @Override
    public void delete(String name,
            com.vmware.vapi.bindings.client.AsyncCallback<Void> _callback) {
        delete(name, _callback, (InvocationConfig)null);
    }

    /**
     * Asynchronous delete. It uses the same name field and the same four error types as the
     * blocking delete, and the callback receives Void on completion.
     */
    @Override
    public void delete(String name,
            com.vmware.vapi.bindings.client.AsyncCallback<Void> _callback,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__deleteInput, converter);
        strBuilder.addStructField("name", name);
        // Same arguments as the blocking delete, plus _callback after _ctx.
        invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "delete"),
                strBuilder,
                PluginsDefinitions.__deleteInput,
                PluginsDefinitions.__deleteOutput,
                Arrays.asList(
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
                                return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx,
                _callback);
    }

    /**
     * Blocking update without options; it forwards name, spec and a null config.
     */
    @Override
    public void update(String name, PluginsTypes.UpdateSpec spec) {
        update(name, spec, (InvocationConfig)null);
    }

    /**
     * Blocking update, the only operation here that sends two input fields.
     */
    @Override
    public void update(String name, PluginsTypes.UpdateSpec spec,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__updateInput, converter);
        // name and spec are each added under their own key into the single structure built from
        // __updateInput.
        strBuilder.addStructField("name", name);
        strBuilder.addStructField("spec", spec);
        // Declares the same six error types as create, except that notFound takes the place of
        // alreadyExists. The order is unauthorized, notFound, resourceBusy, invalidRequest,
        // invalidArgument, then the generic error.
        invokeMethod(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "update"),
                strBuilder,
                PluginsDefinitions.__updateInput,
                PluginsDefinitions.__updateOutput,
                Arrays.asList(
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // notFound is declared here as for get and delete, the other
                                // operations keyed by name.
                                return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx);
    }

    /**
     * Callback form of update without options; it forwards name, spec, the callback and a null
     * config.
     */
    @Override
    public void update(String name, PluginsTypes.UpdateSpec spec,
            com.vmware.vapi.bindings.client.AsyncCallback<Void> _callback) {
        update(name, spec, _callback, (InvocationConfig)null);
    }

    /**
     * Asynchronous update. It fills name and spec the same way as the blocking update, and reports
     * completion or failure through _callback.
     */
    @Override
    public void update(String name, PluginsTypes.UpdateSpec spec,
            com.vmware.vapi.bindings.client.AsyncCallback<Void> _callback,
            InvocationConfig _ctx) {
        StructValueBuilder strBuilder = new StructValueBuilder(
                PluginsDefinitions.__updateInput, converter);
        // Same two keys as the blocking update; both overloads must stay in step with
        // __updateInput.
        strBuilder.addStructField("name", name);
        strBuilder.addStructField("spec", spec);
        // Same arguments and the same six error types as the blocking update, plus _callback after
        // _ctx.
        invokeMethodAsync(
                new com.vmware.vapi.core.MethodIdentifier(
                        ifaceId, "update"),
                strBuilder,
                PluginsDefinitions.__updateInput,
                PluginsDefinitions.__updateOutput,
                Arrays.asList(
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
                                return com.vmware.vapi.std.errors.StructDefinitions.resourceBusy;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidRequest;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                return com.vmware.vapi.std.errors.StructDefinitions.invalidArgument;
                            }
                        },
                        new com.vmware.vapi.bindings.type.TypeReference<com.vmware.vapi.bindings.type.StructType>() {
                            public com.vmware.vapi.bindings.type.StructType resolve() {
                                // The generic error closes this list as well, the last of all the
                                // error lists in this stub.
                                return com.vmware.vapi.std.errors.StructDefinitions.error;
                            }
                        }),
                _ctx,
                _callback);
    }

}
