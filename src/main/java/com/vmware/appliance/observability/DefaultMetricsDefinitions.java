package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.type.EnumType;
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
 * Struct and operation definitions of com.vmware.appliance.observability.default_metrics. The
 * input field names are the ones the stub adds and the skeletons extract.
 */
public class DefaultMetricsDefinitions {

    public static final StructType summary = DefaultMetricsTypes.Summary.__initStructType();
    public static final StructType info = DefaultMetricsTypes.Info.__initStructType();

    public static final StructType __listInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);
    public static final Type __listOutput = new ListType(new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return summary;
        }
    });

    public static final StructType __getInput = __getInput();
    public static final Type __getOutput = new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return info;
        }
    };

    public static final StructType __updateInput = __updateInput();
    public static final Type __updateOutput = new VoidType();

    private static StructType __getInput() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        fields.put("metric", new IdType(DefaultMetricsTypes.RESOURCE_TYPE));
        return new StructType("operation-input", fields, null, null, false, null, null, null, null);
    }

    private static StructType __updateInput() {
        Map<String, Type> fields = new LinkedHashMap<String, Type>();
        fields.put("metric", new IdType(DefaultMetricsTypes.RESOURCE_TYPE));
        fields.put("status", new EnumType("com.vmware.appliance.observability.default_metrics.status",
                DefaultMetricsTypes.Status.class));
        return new StructType("operation-input", fields, null, null, false, null, null, null, null);
    }
}
