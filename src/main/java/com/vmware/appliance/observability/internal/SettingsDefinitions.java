/*
 * Describes the vAPI input and output types of four operations: listing the setting keys, fetching
 * all settings as one string, getting one key's value, and updating a key with a value. The first
 * two take an empty input struct. The last two build their input through __input, which makes one
 * string field per name it is given. Each operation pairs an input struct with an output type, and
 * each input struct is named operation-input.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.VoidType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Operation definitions of com.vmware.appliance.observability.internal.settings. The input field
 * names are the ones SettingsStub adds and SettingsApiInterface extracts.
 */
public class SettingsDefinitions {

    public static final StructType __getKeysInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);
    /**
     * The key listing comes back as a list of strings.
     */
    public static final Type __getKeysOutput = new ListType(new StringType());

    /**
     * All settings come back as one JSON string.
     */
    public static final StructType __getSettingsInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);
    public static final Type __getSettingsOutput = new StringType();

    public static final StructType __getInput = __input("key");
    public static final Type __getOutput = new StringType();

    /**
     * Update takes a key and a value and returns nothing.
     */
    public static final StructType __updateInput = __input("key", "value");
    public static final Type __updateOutput = new VoidType();

    /**
     * LinkedHashMap keeps the fields in the order the names are passed, so update's input has key
     * first and value second.
     */
    private static StructType __input(String... names) {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        for (String name : names) {
            fields.put(name, new StringType());
        }
        return new StructType("operation-input", fields, null, null, false, null, null, null, null);
    }
}
