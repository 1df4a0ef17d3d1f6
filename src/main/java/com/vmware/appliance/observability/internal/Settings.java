package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.bindings.client.InvocationConfig;

import java.util.List;

/**
 * Internal API to manage configuration parameters
 */
public interface Settings extends Service, SettingsTypes {

    /**
     * Get a list of all the configuration keys
     * @return List of configuration keys
     */
    public List<String> getKeys();

    /**
     * Get a list of all the configuration keys
     * @param ctx Invocation configuration
     * @return List of configuration keys
     */
    public List<String> getKeys(InvocationConfig ctx);

    /**
     * Get a list of all the configuration keys
     * @param handler Callback handler
     */
    public void getKeys(AsyncCallback<List<String>> handler);

    /**
     * Get a list of all the configuration keys
     * @param handler Callback handler
     * @param ctx Invocation configuration
     */
    public void getKeys(AsyncCallback<List<String>> handler, InvocationConfig ctx);

    /**
     * Get all the configuration parameters
     * @return string of configuration parameters
     */
    public String getSettings();

    /**
     * Get all the configuration parameters
     * @param ctx Invocation configuration
     * @return string of configuration parameters
     */
    public String getSettings(InvocationConfig ctx);

    /**
     * Get all the configuration parameters
     * @param handler Callback handler
     */
    public void getSettings(AsyncCallback<String> handler);

    /**
     * Get all the configuration parameters
     * @param handler Callback handler
     * @param ctx Invocation configuration
     */
    public void getSettings(AsyncCallback<String> handler, InvocationConfig ctx);

    /**
     * Get the configuration of a key
     * @param key The key name
     * @return The value of the configuration key
     */
    public String get(String key);

    /**
     * Get the configuration of a key
     * @param ctx Invocation configuration
     * @param key The key name
     * @return The value of the configuration key
     */
    public String get(String key, InvocationConfig ctx);

    /**
     * Get the configuration of a key
     * @param handler Callback handler
     * @param key The key name
     */
    public void get(String key, AsyncCallback<String> handler);

    /**
     * Get the configuration of a key
     * @param handler Callback handler
     * @param ctx Invocation configuration
     * @param key The key name
     */
    public void get(String key, AsyncCallback<String> handler, InvocationConfig ctx);

    /**
     * Update a key
     * @param key The key name
     * @param value The value
     */
    public void update(String key, String value);

    /**
     * Update a key
     * @param ctx Invocation configuration
     * @param key The key name
     * @param value The value
     */
    public void update(String key, String value, InvocationConfig ctx);

    /**
     * Update a key
     * @param handler Callback handler
     * @param key The key name
     * @param value The value
     */
    public void update(String key, String value, AsyncCallback<Void> handler);

    /**
     * Update a key
     * @param handler Callback handler
     * @param ctx Invocation configuration
     * @param key The key name
     * @param value The value
     */
    public void update(String key, String value, AsyncCallback<Void> handler, InvocationConfig ctx);
}
