package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.IdType;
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
import java.util.Map;
import java.util.Set;

/**
 * Type bindings for the default metrics service: the Status enumeration and the Summary and Info
 * structures.
 */
public interface DefaultMetricsTypes {

    /**
     * Service identifier of the default metrics API.
     */
    public final static String _VAPI_SERVICE_ID = "com.vmware.appliance.observability.default_metrics";

    /**
     * Resource type of metric identifiers.
     */
    public final static String RESOURCE_TYPE = "com.vmware.appliance.observability.default_metric";

    /**
     * Whether a default metric is collected.
     */
    public final static class Status extends ApiEnumeration<Status> {

        public static final Status ENABLED = new Status("ENABLED");

        public static final Status DISABLED = new Status("DISABLED");

        private static final long serialVersionUID = 1L;

        /**
         * Values that can be used to perform switch like operations on this enum. _UNKNOWN
         * stands for any name outside this list.
         */
        public static enum Values {
            ENABLED,
            DISABLED,
            _UNKNOWN;
        }

        // The constants must stay above this array, and the array above the map.
        private static final Status[] $VALUES = {ENABLED, DISABLED};

        private static final Map<String, Status> $NAME_TO_VALUE_MAP = ApiEnumeration.buildNameMap($VALUES);

        private Status(String value) {
            super(value);
        }

        public static Status[] values() {
            return $VALUES.clone();
        }

        /**
         * A known name gives its shared constant; any other name a new instance with that name.
         */
        public static Status valueOf(String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            Status instance = $NAME_TO_VALUE_MAP.get(value);
            return instance != null ? instance : new Status(value);
        }

        @Override
        public boolean isUnknown() {
            return getEnumValue() == Values._UNKNOWN;
        }

        @Override
        public Values getEnumValue() {
            try {
                return Values.valueOf(name());
            } catch (IllegalArgumentException e) {
                return Values._UNKNOWN;
            }
        }

        private Object readResolve() {
            return valueOf(name());
        }
    }

    /**
     * Summary of a default metric: its name and status.
     */
    public final static class Summary implements Serializable, StaticStructure {

        private static final long serialVersionUID = 1L;
        /**
         * metric identifier
         */
        private String metric;
        /**
         * status of the metric
         */
        private Status status;
        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;

        public Summary() {
        }

        public String getMetric() {
            return this.metric;
        }

        public void setMetric(String metric) {
            this.metric = metric;
        }

        public Status getStatus() {
            return this.status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        @Override
        public StructType _getType() {
            return DefaultMetricsDefinitions.summary;
        }

        @Override
        public StructValue _getDataValue() {
            // Typed fields are written over a copy of the dynamic ones, so they win on a shared name.
            StructValue dataValue = __dynamicStructureFields != null ? __dynamicStructureFields.copy() : createEmptyStructValue();
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue dataValue) {
            dataValue.setField("metric", BindingsUtil.toDataValue(this.metric, _getType().getField("metric")));
            dataValue.setField("status", BindingsUtil.toDataValue(this.status, _getType().getField("status")));
        }

        @Override
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        @Override
        public boolean equals(Object obj) {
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
            return BindingsUtil.hasTypeNameOf(_getDataValue(), structClass);
        }

        @Override
        public <T extends Structure> T _convertTo(Class<T> structClass) {
            return BindingsUtil.convertTo(this, structClass);
        }

        @Override
        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure contains static field with name " + fieldName);
            }
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(fieldName, fieldValue);
        }

        @Override
        public DataValue _getDynamicField(String fieldName) {
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
            }
            return __dynamicStructureFields.getField(fieldName);
        }

        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            }
            return __dynamicStructureFields.getFieldNames();
        }

        public static StructType _getClassType() {
            return DefaultMetricsDefinitions.summary;
        }

        @Override
        public String _getCanonicalName() {
            return __dynamicStructureFields != null ? __dynamicStructureFields.getName() : DefaultMetricsDefinitions.summary.getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getClassType().getName());
        }

        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("metric", new IdType(RESOURCE_TYPE));
            fieldDetails = new StructType.FieldNameDetails("metric", "metric", "getMetric", "setMetric");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("status", new EnumType("com.vmware.appliance.observability.default_metrics.status", Status.class));
            fieldDetails = new StructType.FieldNameDetails("status", "status", "getStatus", "setStatus");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            return new StructType("com.vmware.appliance.observability.default_metrics.summary", fields, Summary.class, null, false, null, fieldNameMap, null, null);
        }
    }

    /**
     * Details of a default metric.
     */
    public final static class Info implements Serializable, StaticStructure {

        private static final long serialVersionUID = 1L;
        /**
         * source the metric is read from
         */
        private String source;
        /**
         * topic the metric is published on
         */
        private String topic;
        /**
         * kind of resource the metric describes
         */
        private String resourceType;
        /**
         * type of the metric value
         */
        private String valueType;
        /**
         * unit of the metric value
         */
        private String unit;
        /**
         * status of the metric
         */
        private Status status;
        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;

        public Info() {
        }

        public String getSource() {
            return this.source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getTopic() {
            return this.topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getResourceType() {
            return this.resourceType;
        }

        public void setResourceType(String resourceType) {
            this.resourceType = resourceType;
        }

        public String getValueType() {
            return this.valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        public String getUnit() {
            return this.unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public Status getStatus() {
            return this.status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        @Override
        public StructType _getType() {
            return DefaultMetricsDefinitions.info;
        }

        @Override
        public StructValue _getDataValue() {
            // Typed fields are written over a copy of the dynamic ones, so they win on a shared name.
            StructValue dataValue = __dynamicStructureFields != null ? __dynamicStructureFields.copy() : createEmptyStructValue();
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue dataValue) {
            dataValue.setField("source", BindingsUtil.toDataValue(this.source, _getType().getField("source")));
            dataValue.setField("topic", BindingsUtil.toDataValue(this.topic, _getType().getField("topic")));
            dataValue.setField("resource_type", BindingsUtil.toDataValue(this.resourceType, _getType().getField("resource_type")));
            dataValue.setField("value_type", BindingsUtil.toDataValue(this.valueType, _getType().getField("value_type")));
            dataValue.setField("unit", BindingsUtil.toDataValue(this.unit, _getType().getField("unit")));
            dataValue.setField("status", BindingsUtil.toDataValue(this.status, _getType().getField("status")));
        }

        @Override
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        @Override
        public boolean equals(Object obj) {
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
            return BindingsUtil.hasTypeNameOf(_getDataValue(), structClass);
        }

        @Override
        public <T extends Structure> T _convertTo(Class<T> structClass) {
            return BindingsUtil.convertTo(this, structClass);
        }

        @Override
        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure contains static field with name " + fieldName);
            }
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(fieldName, fieldValue);
        }

        @Override
        public DataValue _getDynamicField(String fieldName) {
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
            }
            return __dynamicStructureFields.getField(fieldName);
        }

        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            }
            return __dynamicStructureFields.getFieldNames();
        }

        public static StructType _getClassType() {
            return DefaultMetricsDefinitions.info;
        }

        @Override
        public String _getCanonicalName() {
            return __dynamicStructureFields != null ? __dynamicStructureFields.getName() : DefaultMetricsDefinitions.info.getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getClassType().getName());
        }

        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("source", new StringType());
            fieldDetails = new StructType.FieldNameDetails("source", "source", "getSource", "setSource");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("topic", new StringType());
            fieldDetails = new StructType.FieldNameDetails("topic", "topic", "getTopic", "setTopic");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("resource_type", new StringType());
            fieldDetails = new StructType.FieldNameDetails("resource_type", "resourceType", "getResourceType", "setResourceType");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("value_type", new StringType());
            fieldDetails = new StructType.FieldNameDetails("value_type", "valueType", "getValueType", "setValueType");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("unit", new StringType());
            fieldDetails = new StructType.FieldNameDetails("unit", "unit", "getUnit", "setUnit");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("status", new EnumType("com.vmware.appliance.observability.default_metrics.status", Status.class));
            fieldDetails = new StructType.FieldNameDetails("status", "status", "getStatus", "setStatus");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            return new StructType("com.vmware.appliance.observability.default_metrics.info", fields, Info.class, null, false, null, fieldNameMap, null, null);
        }
    }
}
