/*
 * Builds the vAPI metadata for the internal plugins operations. Four struct types come from
 * PluginsTypes. ListNames returns a list of plugin identifiers and list returns a list of
 * summaries, and both take empty inputs. The inputs of get, create, delete and update all come
 * from __input, which adds a "name" identifier, a "spec" field, or both, depending on its
 * arguments.
 */
package com.vmware.appliance.observability.internal;

import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.bindings.type.VoidType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Struct and operation definitions of com.vmware.appliance.observability.internal.plugins. The
 * input field names are the ones PluginsStub adds and PluginsApiInterface extracts.
 */
public class PluginsDefinitions {

    public static final StructType summary = PluginsTypes.Summary.__initStructType();
    public static final StructType info = PluginsTypes.Info.__initStructType();
    public static final StructType createSpec = PluginsTypes.CreateSpec.__initStructType();
    public static final StructType updateSpec = PluginsTypes.UpdateSpec.__initStructType();

    public static final StructType __listNamesInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);
    /**
     * Unlike list, the output holds plain identifiers tagged with PluginsTypes.RESOURCE_TYPE
     * rather than summary structs.
     */
    public static final Type __listNamesOutput = new ListType(new IdType(PluginsTypes.RESOURCE_TYPE));

    public static final StructType __listInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);
    public static final Type __listOutput = new ListType(new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return summary;
        }
    });

    /**
     * Get and delete pass (true, null), which gives an input with only the name field.
     */
    public static final StructType __getInput = __input(true, null);
    public static final Type __getOutput = new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return info;
        }
    };

    /**
     * __input reads its spec argument at call time, so createSpec and updateSpec must be declared
     * above these fields; otherwise the call would see null and silently drop the spec field.
     * Create passes no name, while update below passes both a name and a spec.
     */
    public static final StructType __createInput = __input(false, createSpec);
    public static final Type __createOutput = new VoidType();

    public static final StructType __deleteInput = __input(true, null);
    public static final Type __deleteOutput = new VoidType();

    public static final StructType __updateInput = __input(true, updateSpec);
    public static final Type __updateOutput = new VoidType();

    /**
     * An input of the plugin name, of a spec, or of both.
     */
    private static StructType __input(boolean withName, final StructType spec) {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        // The name goes in before the spec, and LinkedHashMap keeps that order, so update's input
        // lists name first.
        if (withName) {
            fields.put("name", new IdType(PluginsTypes.RESOURCE_TYPE));
        }
        if (spec != null) {
            // The anonymous TypeReference returns the captured spec parameter, which is why that
            // parameter is declared final.
            fields.put("spec", new TypeReference<StructType>() {
                @Override
                public StructType resolve() {
                    return spec;
                }
            });
        }
        // A call with (false, null) would yield an input with no fields, like those of list and
        // listNames.
        return new StructType("operation-input", fields, null, null, false, null, null, null, null);
    }
}
