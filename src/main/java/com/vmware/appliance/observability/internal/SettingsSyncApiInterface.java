/*
 * Exposes a settings provider as a vAPI service. The constructors pick or build a
 * SettingsSyncProvider, store it, and then register four method skeletons under the service
 * identifier from SettingsTypes. Each skeleton declares its input and output definitions from
 * SettingsDefinitions and the error structs it may report. When invoked, a skeleton pulls any
 * parameters out of the input struct, calls the matching provider method, and converts the return
 * value through the shared type converter before handing it to the async handle. A
 * RuntimeException thrown inside the try block becomes an error result on the handle instead of
 * propagating.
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
* Server-side skeleton for the settings service.
*/
public class SettingsSyncApiInterface extends ApiInterfaceSkeleton {

    /**
     * Assigned only in the last constructor, after the null check and before any skeleton is
     * registered, so every doInvoke reads a non-null provider through the enclosing instance.
     */
    private SettingsSyncProvider impl;

    /**
     * Skeleton for operation get_keys.
     * Reported errors: com.vmware.vapi.std.errors.Unauthorized,
     * com.vmware.vapi.std.errors.Error.
     */
    private class GetKeysApiMethod extends ApiMethodSkeleton {

        public GetKeysApiMethod() {
            // Arguments are the service identifier, operation name, input and output definitions,
            // shared converter, the error structs this operation may report, and TaskSupport.NONE,
            // which declares that the operation has no task form; each error struct is supplied
            // through a TypeReference whose resolve() returns the static definition, so the lookup
            // happens only when resolve is called.
            super(SettingsSyncApiInterface.this.getIdentifier(), 
                   "get_keys", 
                   SettingsDefinitions.__getKeysInput, 
                   SettingsDefinitions.__getKeysOutput, 
                   SettingsSyncApiInterface.this.getTypeConverter(),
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
                    ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {
            try {
                // inStruct is not read because the provider call takes only the invocation
                // context; the returned List<String> is converted against __getKeysOutput, with a
                // ConversionContext built from the caller's execution context.
                asyncHandle.setResult(
                        MethodResult.newResult(
                            SettingsSyncApiInterface.this.getTypeConverter().convertToVapi(
                                impl.getKeys(invocationContext),
                                SettingsDefinitions.__getKeysOutput,
                                new TypeConverter.ConversionContext(invocationContext
                                        .getExecutionContext()))));
            } catch (final RuntimeException ex) {
                // A RuntimeException from the provider call or the conversion is turned into an
                // error value tied to the same execution context and set as the result, so it does
                // not escape doInvoke.
                asyncHandle.setResult(
                        MethodResult.newErrorResult(toErrorValue(ex,
                                                                 invocationContext
                                                                    .getExecutionContext())));
            }
        }
    }

    /**
     * Skeleton for operation get_settings.
     * Reported errors: com.vmware.vapi.std.errors.Unauthorized,
     * com.vmware.vapi.std.errors.Error.
     */
    private class GetSettingsApiMethod extends ApiMethodSkeleton {

        public GetSettingsApiMethod() {
            super(SettingsSyncApiInterface.this.getIdentifier(), 
                   "get_settings", 
                   SettingsDefinitions.__getSettingsInput, 
                   SettingsDefinitions.__getSettingsOutput, 
                   SettingsSyncApiInterface.this.getTypeConverter(),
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
                    ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {
            try {
                // Follows the same pattern as get_keys, except that the provider's String result
                // is converted against __getSettingsOutput.
                asyncHandle.setResult(
                        MethodResult.newResult(
                            SettingsSyncApiInterface.this.getTypeConverter().convertToVapi(
                                impl.getSettings(invocationContext),
                                SettingsDefinitions.__getSettingsOutput,
                                new TypeConverter.ConversionContext(invocationContext
                                        .getExecutionContext()))));
            } catch (final RuntimeException ex) {
                asyncHandle.setResult(
                        MethodResult.newErrorResult(toErrorValue(ex,
                                                                 invocationContext
                                                                    .getExecutionContext())));
            }
        }
    }

    /**
     * Skeleton for operation get.
     * Reported errors: com.vmware.vapi.std.errors.NotFound,
     * com.vmware.vapi.std.errors.Unauthorized, com.vmware.vapi.std.errors.Error.
     */
    private class GetApiMethod extends ApiMethodSkeleton {

        /**
         * NotFound is listed ahead of Unauthorized and Error because this operation can report a
         * missing key as well.
         */
        public GetApiMethod() {
            super(SettingsSyncApiInterface.this.getIdentifier(), 
                   "get", 
                   SettingsDefinitions.__getInput, 
                   SettingsDefinitions.__getOutput, 
                   SettingsSyncApiInterface.this.getTypeConverter(),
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
                    ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {
            // The extractor reads inStruct against __getInput, using the shared converter to turn
            // field values into binding types; because it runs outside the try, a failure here is
            // not converted into an error result by this method.
            final StructValueExtractor extr = new StructValueExtractor(inStruct, 
                    SettingsDefinitions.__getInput, SettingsSyncApiInterface.this.getTypeConverter());

            // The cast relies on __getInput declaring "key" as a string; a null value passes
            // through the cast and reaches the provider unchanged.
            final String key = (String) extr.valueForField("key");

            try {
                // The provider's String result is converted against __getOutput; a NotFound or
                // other RuntimeException raised by impl.get is caught below.
                asyncHandle.setResult(
                        MethodResult.newResult(
                            SettingsSyncApiInterface.this.getTypeConverter().convertToVapi(
                                impl.get(key, 
                                        invocationContext),
                                SettingsDefinitions.__getOutput,
                                new TypeConverter.ConversionContext(invocationContext
                                        .getExecutionContext()))));
            } catch (final RuntimeException ex) {
                asyncHandle.setResult(
                        MethodResult.newErrorResult(toErrorValue(ex,
                                                                 invocationContext
                                                                    .getExecutionContext())));
            }
        }
    }

    /**
     * Skeleton for operation update.
     * Reported errors: com.vmware.vapi.std.errors.NotFound,
     * com.vmware.vapi.std.errors.Unauthorized, com.vmware.vapi.std.errors.Error.
     */
    private class UpdateApiMethod extends ApiMethodSkeleton {

        public UpdateApiMethod() {
            super(SettingsSyncApiInterface.this.getIdentifier(), 
                   "update", 
                   SettingsDefinitions.__updateInput, 
                   SettingsDefinitions.__updateOutput, 
                   SettingsSyncApiInterface.this.getTypeConverter(),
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
                    ), MethodDefinition.TaskSupport.NONE);
        }

        @Override
        public void doInvoke(final InvocationContext invocationContext,
                             final StructValue inStruct,
                             final AsyncHandle<MethodResult> asyncHandle) {
            // As in get, both parameters are extracted against __updateInput before the try, so an
            // extraction failure is outside the error-result handling.
            final StructValueExtractor extr = new StructValueExtractor(inStruct, 
                    SettingsDefinitions.__updateInput, SettingsSyncApiInterface.this.getTypeConverter());

            final String key = (String) extr.valueForField("key");
            final String value = (String) extr.valueForField("value");

            try {
                // The VoidValue result is set only after update returns normally, so when update
                // throws, the handle receives only the error result from the catch.
                impl.update(key, 
                        value, 
                        invocationContext);
                asyncHandle.setResult(MethodResult.newResult(VoidValue.getInstance()));
            } catch (final RuntimeException ex) {
                asyncHandle.setResult(
                        MethodResult.newErrorResult(toErrorValue(ex,
                                                                 invocationContext
                                                                    .getExecutionContext())));
            }
        }
    }

    /**
     * The cast is needed because a bare null would match both the Class and the
     * SettingsSyncProvider constructors, making the call ambiguous.
     */
    public SettingsSyncApiInterface() {
        this((Class<? extends SettingsSyncProvider>)null);
    }

    /**
     * Constructor for settings.
     * @param implClass class implementing operation
     */
    public SettingsSyncApiInterface(Class<? extends SettingsSyncProvider> implClass) {
        // createImplInstance receives the requested class, a fully qualified implementation class
        // name, and the interface the instance must satisfy; whatever it returns goes to the
        // provider constructor, which rejects null.
        this(createImplInstance(implClass,
                "com.vmware.appliance.observability.internal.impl.SettingsImpl",
                SettingsSyncProvider.class));

    }

    /**
     * Constructor for settings.
     * @param impl implementation object for the operations
     */
    public SettingsSyncApiInterface(SettingsSyncProvider impl) {
        // Uses a fresh TypeConverterImpl, which every skeleton then shares through
        // getTypeConverter.
        this(impl, new TypeConverterImpl());
    }

    /**
     * Constructor for settings.
     * @param impl implementation object for the operations
     * @param typeConverter converter between binding and vAPI data values
     */
    public SettingsSyncApiInterface(SettingsSyncProvider impl, TypeConverter typeConverter) {
        // super must run first because each skeleton's constructor reads getIdentifier and
        // getTypeConverter from this enclosing instance.
        super(SettingsTypes._VAPI_SERVICE_ID, typeConverter);
        Validate.notNull(impl);
        this.impl = impl;
            // Each skeleton is an inner instance bound to this object, so registration has to
            // follow the impl assignment that its doInvoke depends on.
            registerMethod(new GetKeysApiMethod());
            registerMethod(new GetSettingsApiMethod());
            registerMethod(new GetApiMethod());
            registerMethod(new UpdateApiMethod());
    }
}
