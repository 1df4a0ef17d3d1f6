/*
 * Client-side proxy for the settings interface. Each call packs its arguments into a
 * StructValueBuilder under the input definition and names the remote method by the interface
 * identifier plus a wire name. It passes both to the inherited invokeMethod or invokeMethodAsync,
 * along with the output definition and the error types that call may report. Each operation has
 * four overloads: those without an InvocationConfig forward null, and the callback forms return
 * nothing and deliver the result to the AsyncCallback. Wire names, field names and the identifier
 * line up with SettingsApiInterface.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.StubConfigurationBase;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.internal.bindings.StructValueBuilder;
import com.vmware.vapi.internal.bindings.Stub;
import com.vmware.vapi.internal.bindings.TypeConverter;

import java.util.Arrays;
import java.util.List;

/**
 * Implementing Settings lets callers hold a Settings reference and stay unaware of the stub and
 * its ApiProvider.
 */
public class SettingsStub extends Stub implements Settings {

    /**
     * The identifier string is the same one SettingsApiInterface registers its four methods under.
     */
    public SettingsStub(ApiProvider apiProvider, TypeConverter typeConverter, StubConfigurationBase config) {
        super(apiProvider, typeConverter, new InterfaceIdentifier("com.vmware.appliance.observability.internal.settings"), config);
    }

    public SettingsStub(ApiProvider apiProvider, StubConfigurationBase config) {
        // Passes null for the converter, leaving its choice to Stub. Every method later reads
        // this.converter when building its input struct.
        this(apiProvider, null, config);
    }

    @Override
    public List<String> getKeys() {
        // The cast selects the InvocationConfig overload; getKeys(null) alone would be ambiguous
        // with getKeys(AsyncCallback).
        return getKeys((InvocationConfig) null);
    }

    @Override
    public List<String> getKeys(InvocationConfig invocationConfig) {
        // get_keys has no input fields, so the builder is sent without any addStructField call.
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__getKeysInput, this.converter);
        List<String> result = null;
        // The cast to List<String> is unchecked. A result that is not a List fails here, while
        // elements of the wrong type only fail later when read.
        result = (List<String>) invokeMethod(
                new MethodIdentifier(ifaceId, "get_keys"), 
                strBuilder, 
                SettingsDefinitions.__getKeysInput, 
                SettingsDefinitions.__getKeysOutput,
                Arrays.<Type>asList(
                    new TypeReference<StructType>() {
                        // get_keys lists only unauthorized and error, the same two types
                        // GetKeysApiMethod declares on the server.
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
                ),
                invocationConfig);
        return result;
    }

    @Override
    public void getKeys(AsyncCallback<List<String>> asyncCallback) {
        // Callback form with no config. The list arrives through asyncCallback instead of a return
        // value.
        getKeys(asyncCallback, (InvocationConfig) null);
    }

    @Override
    public void getKeys(AsyncCallback<List<String>> asyncCallback, InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__getKeysInput, this.converter);
        // Unlike the blocking form there is no result variable; the callback is handed over as the
        // last argument.
        invokeMethodAsync(
                new MethodIdentifier(ifaceId, "get_keys"), 
                strBuilder, 
                SettingsDefinitions.__getKeysInput, 
                SettingsDefinitions.__getKeysOutput,
                Arrays.<Type>asList(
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
                ),
                invocationConfig, asyncCallback);
    }

    @Override
    public String getSettings() {
        // Forwards a null config, with the same overload reasoning as getKeys.
        return getSettings((InvocationConfig) null);
    }

    @Override
    public String getSettings(InvocationConfig invocationConfig) {
        // Like get_keys, get_settings sends an empty input struct.
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__getSettingsInput, this.converter);
        String result = null;
        // The output is cast to String, so a result of another type throws ClassCastException
        // here.
        result = (String) invokeMethod(
                new MethodIdentifier(ifaceId, "get_settings"), 
                strBuilder, 
                SettingsDefinitions.__getSettingsInput, 
                SettingsDefinitions.__getSettingsOutput,
                Arrays.<Type>asList(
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
                ),
                invocationConfig);
        return result;
    }

    @Override
    public void getSettings(AsyncCallback<String> asyncCallback) {
        getSettings(asyncCallback, (InvocationConfig) null);
    }

    @Override
    public void getSettings(AsyncCallback<String> asyncCallback, InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__getSettingsInput, this.converter);
        // Same request as the blocking getSettings, but the String is delivered to asyncCallback.
        invokeMethodAsync(
                new MethodIdentifier(ifaceId, "get_settings"), 
                strBuilder, 
                SettingsDefinitions.__getSettingsInput, 
                SettingsDefinitions.__getSettingsOutput,
                Arrays.<Type>asList(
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
                ),
                invocationConfig, asyncCallback);
    }

    @Override
    public String get(java.lang.String key) {
        // The cast separates get(key, InvocationConfig) from get(key, AsyncCallback), which both
        // take a String and one more argument.
        return get(key, (InvocationConfig) null);
    }

    @Override
    public String get(java.lang.String key, InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__getInput, this.converter);
        // GetApiMethod reads this field back by the name "key", so renaming it on one side alone
        // would break the lookup.
        strBuilder.addStructField("key", key);
        String result = null;
        // The decoded output is cast to String before being returned, as in getSettings.
        result = (String) invokeMethod(
                new MethodIdentifier(ifaceId, "get"), 
                strBuilder, 
                SettingsDefinitions.__getInput, 
                SettingsDefinitions.__getOutput,
                Arrays.<Type>asList(
                    new TypeReference<StructType>() {
                        // get lists notFound, then unauthorized and error, the same three types
                        // the server skeleton declares.
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                       }
                    },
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
                ),
                invocationConfig);
        return result;
    }

    @Override
    public void get(java.lang.String key, AsyncCallback<String> asyncCallback) {
        get(key, asyncCallback, (InvocationConfig) null);
    }

    @Override
    public void get(java.lang.String key, AsyncCallback<String> asyncCallback, InvocationConfig invocationConfig) {
        // The input is built exactly as in the blocking get, so both forms send the same struct.
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__getInput, this.converter);
        strBuilder.addStructField("key", key);
        // Errors and the resulting String are both reported to asyncCallback.
        invokeMethodAsync(
                new MethodIdentifier(ifaceId, "get"), 
                strBuilder, 
                SettingsDefinitions.__getInput, 
                SettingsDefinitions.__getOutput,
                Arrays.<Type>asList(
                    new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                       }
                    },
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
                ),
                invocationConfig, asyncCallback);
    }

    @Override
    public void update(java.lang.String key, java.lang.String value) {
        // Forwards a null config. The cast distinguishes this overload from update(key, value,
        // AsyncCallback).
        update(key, value, (InvocationConfig) null);
    }

    @Override
    public void update(java.lang.String key, java.lang.String value, InvocationConfig invocationConfig) {
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__updateInput, this.converter);
        // "key" and "value" are added under the names UpdateApiMethod reads back.
        strBuilder.addStructField("key", key);
        strBuilder.addStructField("value", value);
        // The return value of invokeMethod is not kept, because update yields Void; failures still
        // surface from this call.
        invokeMethod(
                new MethodIdentifier(ifaceId, "update"), 
                strBuilder, 
                SettingsDefinitions.__updateInput, 
                SettingsDefinitions.__updateOutput,
                Arrays.<Type>asList(
                    new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                       }
                    },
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
                ),
                invocationConfig);
    }

    @Override
    public void update(java.lang.String key, java.lang.String value, AsyncCallback<Void> asyncCallback) {
        // Forwards a null config to the only overload that takes both a callback and a config.
        update(key, value, asyncCallback, (InvocationConfig) null);
    }

    @Override
    public void update(java.lang.String key, java.lang.String value, AsyncCallback<Void> asyncCallback, InvocationConfig invocationConfig) {
        // The input is built as in the blocking update, with the same two field names.
        StructValueBuilder strBuilder = new StructValueBuilder(SettingsDefinitions.__updateInput, this.converter);
        strBuilder.addStructField("key", key);
        strBuilder.addStructField("value", value);
        // Completion, with a Void result or one of the listed errors, is reported to
        // asyncCallback.
        invokeMethodAsync(
                new MethodIdentifier(ifaceId, "update"), 
                strBuilder, 
                SettingsDefinitions.__updateInput, 
                SettingsDefinitions.__updateOutput,
                Arrays.<Type>asList(
                    new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.notFound;
                       }
                    },
                    new TypeReference<StructType>() {
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
                       }
                    },
                    new TypeReference<StructType>() {
                        // The generic error type ends the list here as in every other call, after
                        // notFound and unauthorized.
                        @Override
                        public StructType resolve() {
                            return com.vmware.vapi.std.errors.StructDefinitions.error;
                       }
                    }
                ),
                invocationConfig, asyncCallback);
    }

}
