package com.vmware.appliance.observability.internal;

/**
* Abstract file to declare constants for the package com.vmware.appliance.observability.internal.
*/
public interface SettingsTypes {
    /**
     * Identifier constant for service settings.
     */
    public final static String _VAPI_SERVICE_ID
         = "com.vmware.appliance.observability.internal.settings";
    
}
