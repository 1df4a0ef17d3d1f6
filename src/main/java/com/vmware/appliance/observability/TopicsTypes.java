/*
 * Defines the topics service constants and the Summary structure, a mutable holder of a topic's
 * name, description and metric list that converts itself to the generic vAPI StructValue form.
 * Typed data lives in ordinary Java fields, while fields the static type does not declare are kept
 * in a separate dynamic StructValue. _getDataValue merges the two, and validation and type-name
 * checks work from that merged value. The StructType describing Summary is built once by
 * __initStructType and stored in TopicsDefinitions.summary, which both the instance and the static
 * type lookups return.
 */
package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Type bindings for the topics service: the Summary structure.
 */
public interface TopicsTypes {

    /**
     * Service identifier of the topics API.
     */
    public final static String _VAPI_SERVICE_ID = "com.vmware.appliance.observability.topics";

    /**
     * Resource type of topic identifiers.
     */
    public final static String RESOURCE_TYPE = "com.vmware.appliance.observability.topic";

    /**
     * Summary of a topic: its name, description and the metrics published on it.
     */
    public final static class Summary implements Serializable, StaticStructure {

        private static final long serialVersionUID = 1L;
        /**
         * topic identifier
         */
        private String name;
        /**
         * topic description
         */
        private String desc;
        /**
         * metrics published on the topic
         */
        private List<String> metrics;
        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;

        /**
         * Leaves every field null; callers fill them through the setters.
         */
        public Summary() {
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return this.desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public List<String> getMetrics() {
            return this.metrics;
        }

        /**
         * The list is stored as given, not copied, so later changes to the caller's list show up
         * here and in the next data value.
         */
        public void setMetrics(List<String> metrics) {
            this.metrics = metrics;
        }

        @Override
        public StructType _getType() {
            // Returns the shared definition from TopicsDefinitions rather than building a new one
            // per instance.
            return TopicsDefinitions.summary;
        }

        @Override
        public StructValue _getDataValue() {
            // Typed fields are written over a copy of the dynamic ones, so they win on a shared name.
            StructValue dataValue = __dynamicStructureFields != null ? __dynamicStructureFields.copy() : createEmptyStructValue();
            // Because the copy is the write target, __dynamicStructureFields itself never receives
            // the typed values, so repeated calls don't mix them into it.
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue dataValue) {
            // Each value is converted with its field type from the struct definition: name through
            // the IdType, desc through StringType and metrics through a ListType of strings.
            dataValue.setField("name", BindingsUtil.toDataValue(this.name, _getType().getField("name")));
            dataValue.setField("desc", BindingsUtil.toDataValue(this.desc, _getType().getField("desc")));
            dataValue.setField("metrics", BindingsUtil.toDataValue(this.metrics, _getType().getField("metrics")));
        }

        @Override
        public void _validate() {
            // Validation checks the merged value, so any dynamic fields are checked along with the
            // three typed ones.
            _getType().validate(_getDataValue());
        }

        @Override
        public boolean equals(Object obj) {
            // Both equals and hashCode delegate to BindingsUtil; changing one without the other
            // would risk breaking the hash contract.
            return BindingsUtil.areEqual(this, obj);
        }

        @Override
        public int hashCode() {
            return BindingsUtil.computeHashCode(this);
        }

        @Override
        public String toString() {
            return BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        @Override
        public boolean _hasTypeNameOf(Class<? extends Structure> structClass) {
            // Builds a fresh merged data value on every call.
            return BindingsUtil.hasTypeNameOf(_getDataValue(), structClass);
        }

        @Override
        public <T extends Structure> T _convertTo(Class<T> structClass) {
            return BindingsUtil.convertTo(this, structClass);
        }

        @Override
        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            // A name the struct type declares, such as "metrics", is refused with a
            // BindingsException, so typed data can only change through the setters.
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure contains static field with name " + fieldName);
            }
            // The dynamic struct is created on the first dynamic field and is named after the
            // Summary type.
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(fieldName, fieldValue);
        }

        @Override
        public DataValue _getDynamicField(String fieldName) {
            // Asking for a field when none was ever set, or for a name not present, throws instead
            // of returning null.
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
            }
            return __dynamicStructureFields.getField(fieldName);
        }

        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                // With no dynamic fields the result is an empty set rather than null.
                return Collections.emptySet();
            }
            return __dynamicStructureFields.getFieldNames();
        }

        public static StructType _getClassType() {
            return TopicsDefinitions.summary;
        }

        @Override
        public String _getCanonicalName() {
            // When the dynamic struct was created by _setDynamicField, both branches give the same
            // name, since createEmptyStructValue uses the type's name.
            return __dynamicStructureFields != null ? __dynamicStructureFields.getName() : TopicsDefinitions.summary.getName();
        }

        private static StructValue createEmptyStructValue() {
            // Relies on TopicsDefinitions.summary already holding the StructType that
            // __initStructType built.
            return new StructValue(_getClassType().getName());
        }

        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            // LinkedHashMap fixes the field order as name, desc, metrics.
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("name", new IdType(RESOURCE_TYPE));
            // The getter and setter strings name this class's accessor methods, so they must be
            // kept in step if those methods are renamed.
            fieldDetails = new StructType.FieldNameDetails("name", "name", "getName", "setName");
            // The details map is keyed by each field's canonical name.
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("desc", new StringType());
            fieldDetails = new StructType.FieldNameDetails("desc", "desc", "getDesc", "setDesc");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("metrics", new ListType(new StringType()));
            fieldDetails = new StructType.FieldNameDetails("metrics", "metrics", "getMetrics", "setMetrics");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            // Summary.class links the struct type back to this Java class; the type name given
            // here is the one createEmptyStructValue and _getCanonicalName report.
            return new StructType("com.vmware.appliance.observability.topics.summary", fields, Summary.class, null, false, null, fieldNameMap, null, null);
        }
    }
}
