/*
 * Holds the topics type metadata: the Summary struct type built by TopicsTypes, and a list
 * operation whose input struct has no fields and whose output is a list of that summary type.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;

import java.util.Collections;

/**
 * Struct and operation definitions of com.vmware.appliance.observability.topics.
 */
public class TopicsDefinitions {

    public static final StructType summary = TopicsTypes.Summary.__initStructType();

    /**
     * list takes no parameters and returns a list of summaries.
     */
    public static final StructType __listInput = new StructType("operation-input",
            Collections.<String, Type>emptyMap(), null, null, false, null, null, null, null);

    /**
     * The element type is resolved lazily: resolve reads summary on each call, not when the
     * ListType is built.
     */
    public static final Type __listOutput = new ListType(new TypeReference<StructType>() {
        @Override
        public StructType resolve() {
            return summary;
        }
    });
}
