/*
 * Server-side dispatch for the settings interface. The constructor registers four method skeletons
 * under one interface identifier. Each skeleton's doInvoke turns an incoming StructValue into
 * plain Java arguments and passes them to the SettingsProvider held in impl. The provider calls
 * return void, so results come back only through an AsyncContextImpl built from that method's
 * output definition and the AsyncHandle. The input field names and method names used here must
 * match the ones SettingsStub sends.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.server.AsyncContext;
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

import java.util.Arrays;

/**
 * Four constructors funnel into the last one, which is the only place impl is set and the methods
 * are registered.
 */
public class SettingsApiInterface extends ApiInterfaceSkeleton {

    /**
     * Assigned once, in the last constructor after the null check, and read by every doInvoke, so
     * it is set before any method can run.
     */
    private SettingsProvider impl;

    /**
     * Handles get_keys, which has no input fields, so doInvoke never reads inStruct.
     */
    private class GetKeysApiMethod extends ApiMethodSkeleton {

        public GetKeysApiMethod() {
            // Passes the interface identifier, the wire name get_keys, the input and output
            // definitions and the shared converter. It also lists the error types this call may
            // report: unauthorized and the generic error.
            super(SettingsApiInterface.this.getIdentifier(), "get_keys", 
                   SettingsDefinitions.__getKeysInput, 
                   SettingsDefinitions.__getKeysOutput, 
                   SettingsApiInterface.this.getTypeConverter(), 
                   Arrays.<Type>asList(
                       new TypeReference<StructType>() {
                           // The StructDefinitions field is read each time resolve runs, not when
                           // this list is built, because each error type is wrapped in an
                           // anonymous TypeReference.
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
                       }),
                   MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext, StructValue inStruct, AsyncHandle<MethodResult> asyncHandle) {
            // The context carries __getKeysOutput and the asyncHandle. impl.getKeys returns
            // nothing, so the list of keys reaches the caller only through ac.
            AsyncContext ac = new AsyncContextImpl(SettingsApiInterface.this.getTypeConverter(), SettingsDefinitions.__getKeysOutput, invocationContext, asyncHandle, this);
            impl.getKeys(ac);
        }
    }

    /**
     * Same shape as GetKeysApiMethod, but bound to the get_settings definitions. The provider
     * answers with a single String instead of a list.
     */
    private class GetSettingsApiMethod extends ApiMethodSkeleton {

        public GetSettingsApiMethod() {
            super(SettingsApiInterface.this.getIdentifier(), "get_settings", 
                   SettingsDefinitions.__getSettingsInput, 
                   SettingsDefinitions.__getSettingsOutput, 
                   SettingsApiInterface.this.getTypeConverter(), 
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
                       }),
                   MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext, StructValue inStruct, AsyncHandle<MethodResult> asyncHandle) {
            // As with get_keys there are no arguments to decode; only the output definition
            // differs.
            AsyncContext ac = new AsyncContextImpl(SettingsApiInterface.this.getTypeConverter(), SettingsDefinitions.__getSettingsOutput, invocationContext, asyncHandle, this);
            impl.getSettings(ac);
        }
    }

    /**
     * Unlike the two no-argument methods, get takes a key and also declares notFound, listed first
     * among its errors.
     */
    private class GetApiMethod extends ApiMethodSkeleton {

        public GetApiMethod() {
            super(SettingsApiInterface.this.getIdentifier(), "get", 
                   SettingsDefinitions.__getInput, 
                   SettingsDefinitions.__getOutput, 
                   SettingsApiInterface.this.getTypeConverter(), 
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
                       }),
                   MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext, StructValue inStruct, AsyncHandle<MethodResult> asyncHandle) {
            // Decodes inStruct against __getInput with the same converter the skeleton was
            // registered with.
            StructValueExtractor extr = new StructValueExtractor(inStruct, SettingsDefinitions.__getInput, SettingsApiInterface.this.getTypeConverter());
            // The field name "key" mirrors the one SettingsStub.get adds. valueForField's result
            // is cast to String, so a non-String value throws ClassCastException before the
            // provider is called, while a null passes the cast unchanged.
            java.lang.String key = (java.lang.String) extr.valueForField("key");
            AsyncContext ac = new AsyncContextImpl(SettingsApiInterface.this.getTypeConverter(), SettingsDefinitions.__getOutput, invocationContext, asyncHandle, this);
            // The provider looks up the value for key and delivers it, or an error such as
            // notFound, through ac.
            impl.get(key, ac);
        }
    }

    /**
     * update takes a key and a value and yields Void. It declares the same three error types as
     * get.
     */
    private class UpdateApiMethod extends ApiMethodSkeleton {

        public UpdateApiMethod() {
            super(SettingsApiInterface.this.getIdentifier(), "update", 
                   SettingsDefinitions.__updateInput, 
                   SettingsDefinitions.__updateOutput, 
                   SettingsApiInterface.this.getTypeConverter(), 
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
                       }),
                   MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(InvocationContext invocationContext, StructValue inStruct, AsyncHandle<MethodResult> asyncHandle) {
            StructValueExtractor extr = new StructValueExtractor(inStruct, SettingsDefinitions.__updateInput, SettingsApiInterface.this.getTypeConverter());
            // Both names, "key" and "value", mirror the fields SettingsStub.update adds to its
            // builder.
            java.lang.String key = (java.lang.String) extr.valueForField("key");
            java.lang.String value = (java.lang.String) extr.valueForField("value");
            AsyncContext ac = new AsyncContextImpl(SettingsApiInterface.this.getTypeConverter(), SettingsDefinitions.__updateOutput, invocationContext, asyncHandle, this);
            // The output definition still goes into ac so the provider can complete the call with
            // a Void result.
            impl.update(key, value, ac);
        }
    }

    /**
     * Passes a null class, leaving the choice of implementation to createImplInstance and the
     * fallback class name given in the next constructor.
     */
    public SettingsApiInterface() {
        // The cast picks the Class overload; a bare null would be ambiguous between the Class and
        // SettingsProvider constructors.
        this((Class<? extends SettingsProvider>) null);
    }

    public SettingsApiInterface(Class<? extends SettingsProvider> implClass) {
        // createImplInstance receives the requested class, a fallback implementation name and the
        // required interface type. Its result is treated as the provider.
        this((SettingsProvider) createImplInstance(implClass, "com.vmware.appliance.observability.internal.impl.SettingsImpl", SettingsProvider.class));
    }

    public SettingsApiInterface(SettingsProvider impl) {
        // Each instance built this way gets its own new TypeConverterImpl.
        this(impl, new TypeConverterImpl());
    }

    public SettingsApiInterface(SettingsProvider impl, TypeConverter converter) {
        // The identifier string must equal the one SettingsStub gives its InterfaceIdentifier,
        // since both sides address the methods under it.
        super("com.vmware.appliance.observability.internal.settings", converter);
        // Checked before registration because every doInvoke calls impl without testing it for
        // null.
        Validate.notNull(impl);
        this.impl = impl;
        // The inner skeletons call getIdentifier and getTypeConverter on the enclosing instance in
        // their constructors, so they are created here, after the super call.
        registerMethod(new GetKeysApiMethod());
        registerMethod(new GetSettingsApiMethod());
        registerMethod(new GetApiMethod());
        registerMethod(new UpdateApiMethod());
    }
}
