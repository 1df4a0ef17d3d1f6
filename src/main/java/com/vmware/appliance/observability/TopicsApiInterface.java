/*
 * Binds a TopicsProvider to the runtime as the service identified by
 * com.vmware.appliance.observability.topics. The constructors chain to the two-argument one, which
 * stores the provider and registers one method, list. When the runtime calls it, ListApiMethod
 * passes the provider an AsyncContextImpl that converts the reply with the list output definition
 * and completes the caller's handle.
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
import com.vmware.vapi.internal.bindings.ApiInterfaceSkeleton;
import com.vmware.vapi.internal.bindings.ApiMethodSkeleton;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.bindings.server.impl.AsyncContextImpl;
import com.vmware.vapi.internal.util.Validate;

import java.util.Arrays;
import java.util.List;

public class TopicsApiInterface extends ApiInterfaceSkeleton {

    /**
     * Set once by the final constructor and read by ListApiMethod on every call.
     */
    private TopicsProvider impl;

    private class ListApiMethod extends ApiMethodSkeleton {

        public ListApiMethod() {
            super(TopicsApiInterface.this.getIdentifier(),
                  "list",
                  TopicsDefinitions.__listInput,
                  TopicsDefinitions.__listOutput,
                  TopicsApiInterface.this.getTypeConverter(),
                  Arrays.asList(new Type[]{
      new TypeReference<StructType>() {
            // These references look up the standard unauthorized and error structures only when
            // resolve is called, not when the method is built.
            @Override
            public StructType resolve() {
                return com.vmware.vapi.std.errors.StructDefinitions.unauthorized;
            }
        } , new TypeReference<StructType>() {
            @Override
            public StructType resolve() {
                return com.vmware.vapi.std.errors.StructDefinitions.error;
            }
        }}),
                  MethodDefinition.TaskSupport.NONE);
        }

        /**
         * The input struct is not read, since list takes no parameters; the result flows back
         * through the async context rather than a return value.
         */
        public void doInvoke(InvocationContext invocationContext, StructValue in, AsyncHandle<MethodResult> handle) {
            impl.list(new AsyncContextImpl<List<com.vmware.appliance.observability.TopicsTypes.Summary>>(TopicsApiInterface.this.getTypeConverter(), TopicsDefinitions.__listOutput, invocationContext, handle, this));
        }
    }

    public TopicsApiInterface() {
        // A null class leaves the choice to createImplInstance, which is also given the default
        // implementation class name.
        this((Class<? extends TopicsProvider>)null);
    }

    public TopicsApiInterface(Class<? extends TopicsProvider> implClass) {
        this((TopicsProvider)createImplInstance(implClass, "com.vmware.appliance.observability.impl.TopicsImpl", TopicsProvider.class));
    }

    public TopicsApiInterface(TopicsProvider impl) {
        this(impl, new TypeConverterImpl());
    }

    public TopicsApiInterface(TopicsProvider impl, TypeConverter converter) {
        super("com.vmware.appliance.observability.topics", converter);
        // Rejects a null provider before any method is registered.
        Validate.notNull(impl);
        this.impl = impl;

        registerMethod(new ListApiMethod());
    }
}
