package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;

/**
 * The {@link InternalFactory} factory class allows to create instances of
 * the services defined in the namepace {@code com.vmware.appliance.observability.internal}.
 *
 */
public class InternalFactory {
    /**
     * Both fields are replaced together by updateStubConfiguration. Service methods read them at
     * call time, so stubs requested later use the new pair.
     */
    private StubFactory stubFactory;
    private StubConfiguration stubConfig;
    /**
     * Instances are obtained through {@link #getFactory}.
     */
    private InternalFactory() {}

    /**
     * Returns the factory instance corresponding to the supplied stub factory and its stub configurations
     *
     * @param stubFactory The stub factory which is used for creation of service stubs
     * @param stubConfig The stub configuration settings
     * @return the factory instance
     */
    public static InternalFactory getFactory(StubFactory stubFactory,
                                             StubConfiguration stubConfig) {
        // A fresh factory is built on every call, and nothing is cached or shared between callers.
        InternalFactory instance = new InternalFactory();
        instance.stubFactory = stubFactory;
        instance.stubConfig = stubConfig;
        return instance;
    }


    /**
     * Returns the stub for the specified service type and stub configuration
     *
     * @return The stub.
     */
    public Plugins pluginsService() {
        return stubFactory.createStub(Plugins.class, stubConfig);
    }

    /**
     * Returns the stub for the specified service type and stub configuration
     *
     * @return The stub.
     */
    public Settings settingsService() {
        return stubFactory.createStub(Settings.class, stubConfig);
    }


    /**
     * Updates the stub factory and stub configuration information used for
     * services created afterwards. It is assumed that new and old stub factory
     * are resolving the services defined in the same IDL module and namespace.
     *
     * @param stubFactory The stub factory which is used for creation of service stubs
     * @param stubConfig The stub configuration settings
     */
    public void updateStubConfiguration(StubFactory stubFactory, StubConfiguration stubConfig) {
        // References are compared with ==, so equal but distinct objects are still reassigned. If
        // either one differs, both fields are overwritten.
        if (this.stubFactory == stubFactory && this.stubConfig == stubConfig) {
            // Do nothing
            return;
        }
        this.stubFactory = stubFactory;
        this.stubConfig = stubConfig;
    }

}
