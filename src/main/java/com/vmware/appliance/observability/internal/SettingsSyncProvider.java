package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.InvocationContext;

import java.util.List;

/**
* This interface defines functions to implement the bindings
* for the operations of the settings service.
*/
@ProviderFor(SettingsSyncApiInterface.class)
public interface SettingsSyncProvider
        extends Service, SettingsTypes  {

    /**
     * @return The keys of the settings.
     *
     * @throws com.vmware.vapi.std.errors.Unauthorized 
     *          Thrown if user is unauthorized to access this service
     * @throws com.vmware.vapi.std.errors.Error 
     *          Thrown for unexpected errors during operation execution.
     */
    List<String> getKeys(InvocationContext invocationContext);

    /**
     * @return The settings.
     *
     * @throws com.vmware.vapi.std.errors.Unauthorized 
     *          Thrown if user is unauthorized to access this service
     * @throws com.vmware.vapi.std.errors.Error 
     *          Thrown for unexpected errors during operation execution.
     */
    String getSettings(InvocationContext invocationContext);

    /**
     * @param key
     *         Key of the property to read
     * 
     * @return The value of the property.
     *
     * @throws com.vmware.vapi.std.errors.NotFound 
     *          Thrown if input key does not exist
     * @throws com.vmware.vapi.std.errors.Unauthorized 
     *          Thrown if user is unauthorized to access this service
     * @throws com.vmware.vapi.std.errors.Error 
     *          Thrown for unexpected errors during operation execution.
     */
    String get(
            String key,
            InvocationContext invocationContext);

    /**
     * @param key
     *         Key of the property to modify
     *
     * @param value
     *         Value of the property to modify
     *
     * @throws com.vmware.vapi.std.errors.NotFound 
     *          Thrown if input key does not exist
     * @throws com.vmware.vapi.std.errors.Unauthorized 
     *          Thrown if user is unauthorized to access this service
     * @throws com.vmware.vapi.std.errors.Error 
     *          Thrown for unexpected errors during operation execution.
     */
    void update(
            String key,
            String value,
            InvocationContext invocationContext);
}
