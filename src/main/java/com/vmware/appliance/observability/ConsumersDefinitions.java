package com.vmware.appliance.observability;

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
 * Struct and operation definitions of com.vmware.appliance.observability.consumers. The input
 * field names are the ones ConsumersApiInterface extracts.
 */
public class ConsumersDefinitions {

    public static final StructType summary = ConsumersTypes.Summary.__initStructType();
    public static final StructType info = ConsumersTypes.Info.__initStructType();
    public static final StructType createSpec = ConsumersTypes.CreateSpec.__initStructType();
    public static final StructType updateSpec = ConsumersTypes.UpdateSpec.__initStructType();

    public static final StructType __listInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);
    public static final Type __listOutput = new ListType(new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return summary;
        }
    });

    public static final StructType __getInput = __nameInput();
    public static final Type __getOutput = new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return info;
        }
    };

    public static final StructType __createInput = __specInput(false, createSpec);
    public static final Type __createOutput = new VoidType();

    public static final StructType __deleteInput = __nameInput();
    public static final Type __deleteOutput = new VoidType();

    public static final StructType __updateInput = __specInput(true, updateSpec);
    public static final Type __updateOutput = new VoidType();

    private static StructType __nameInput() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        fields.put("name", new IdType(ConsumersTypes.RESOURCE_TYPE));
        return new StructType("operation-input", fields, null, null, false, null, null, null, null);
    }

    private static StructType __specInput(boolean withName, final StructType spec) {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        if (withName) {
            fields.put("name", new IdType(ConsumersTypes.RESOURCE_TYPE));
        }
        fields.put("spec", new TypeReference<StructType>() {
            @Override
            public StructType resolve() {
                return spec;
            }
        });
        return new StructType("operation-input", fields, null, null, false, null, null, null, null);
    }
}
