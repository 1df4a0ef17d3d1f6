/*
 * Contract a server-side settings implementation fulfils: SettingsApiInterface decodes each
 * request and calls one of these four methods, which report their outcome through the given
 * AsyncContext instead of returning it.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.annotation.ProviderFor;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

@ProviderFor(SettingsApiInterface.class)
public interface SettingsProvider extends Service, SettingsTypes {
    void getKeys(AsyncContext<List<String>> asyncCtx);
    void getSettings(AsyncContext<String> asyncCtx);
    void get(java.lang.String key, AsyncContext<String> asyncCtx);
    void update(java.lang.String key, java.lang.String value, AsyncContext<Void> asyncCtx);
}
