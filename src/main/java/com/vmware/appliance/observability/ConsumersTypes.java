package com.vmware.appliance.observability;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.IdType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Type bindings for the consumers service: the Status enumeration and the Summary, Info,
 * CreateSpec and UpdateSpec structures. Each structure maps its typed fields to a StructValue
 * through the StructType built in its own __initStructType.
 */
public interface ConsumersTypes {

    /**
     * Service identifier of the consumers API.
     */
    public final static String _VAPI_SERVICE_ID = "com.vmware.appliance.observability.consumers";

    /**
     * Resource type of consumer identifiers. The "name" field of Summary and CreateSpec is typed
     * as an IdType of this value.
     */
    public final static String RESOURCE_TYPE = "com.vmware.appliance.observability.consumer";

    
    /**
     * Possible states of consumer
     * 
     * <p>Description: Enum of the possible states of a consumer.
     */
    public final static class Status extends ApiEnumeration<Status> {

		/**
         * Consumer is enabled
         */
        public static final Status ENABLED = new Status(
            "ENABLED");

        /**
         * Consumer is disabled
         */
        public static final Status DISABLED = new Status(
            "DISABLED");
                    
        /**
         * Fixed so serialized instances stay readable while the class shape stays compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * <p>Description: Values that can be used to perform switch like operations on this enum.
         */
        public static enum Values {

            ENABLED,
            DISABLED,
            _UNKNOWN;
        }

        /**
         * Builds an instance whose name is the literal "_UNKNOWN".
         */
        private Status() {
            super(Values._UNKNOWN.name());
        }

        private Status(String value) {
            super(value);
        }

		/**
		 * Static fields initialize in text order, so ENABLED and DISABLED must be declared above
		 * this array, or it would hold nulls. A new constant has to be added here as well as in
		 * Values, or valueOf and values() will not know it.
		 */
		private static final Status[] $VALUES = {ENABLED, DISABLED};

		/**
         * Returns an array of all predefined Status instances.
         * 
         * @return an array of all predefined Status instances.
         */
        public static Status[] values() {
            // Returns a copy so callers cannot change the shared array that backs the name map.
            return $VALUES.clone();
        }

		/**
		 * Must stay below $VALUES. If it is moved above, buildNameMap receives a null array during
		 * class initialization.
		 */
		private static final Map<String, Status> $NAME_TO_VALUE_MAP = ApiEnumeration.buildNameMap($VALUES);

		/**
         * Returns the Status instance associated with the given value or a new Status instance with the given value if no 
         * such value exists.
         * 
         * @param value a string value of the Status instance.
         * @return the Status instance associated with the given value or a new Status instance with the given value.
         */
        public static Status valueOf(String value) {
            // Null is rejected outright rather than mapped to an unknown value.
            if (value == null) {
                throw new NullPointerException();
            } else {
                Status instance = $NAME_TO_VALUE_MAP.get(value);
                if (instance != null) {
                    return instance;
                } else {
                    // Unknown names get a fresh object on every call. For example,
                    // valueOf("PAUSED") called twice returns two different objects, so == cannot
                    // be used to compare them. For the known names "ENABLED" and "DISABLED", the
                    // shared constant is returned.
                    return new Status(value);
                }
            }
        }

        /**
         * True for any name outside Values, such as "PAUSED", and also for the name "_UNKNOWN"
         * itself.
         */
        @Override
        public boolean isUnknown() {
            return getEnumValue() == Values._UNKNOWN;
        }

        @Override
        public Values getEnumValue() {
            Values value;
            try {
                // Enum valueOf is case-sensitive and throws IllegalArgumentException on no match.
                // So "enabled" in lower case resolves to _UNKNOWN, not ENABLED.
                value = Values.valueOf(name());
            } catch (IllegalArgumentException e1) {
                value = Values._UNKNOWN;
            }
            return value;
        }

        /**
         * On deserialization, a known name is swapped for its shared constant, so == ENABLED still
         * holds afterwards. An unknown name becomes a new instance.
         */
        private Object readResolve() {
            return valueOf(name());
        }
        

	}

    /**
     * Summary of an observability consumer.
     */
    final public static class Summary implements Serializable, StaticStructure
         {

        /**
         * Fixed so serialized instances stay readable while the class shape stays compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * connection identifier
         */
        private String name;

        /**
         * connection info
         */
        private List<String> topics;

        /**
         * status of the connection
         */
        private Status status;

        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;



        /**
         * Default constructor
         */
        public Summary() {
        }

        /**
         * Constructor used by the _newInstance method
         * 
         * @param __dynamicStructureFields a structure value containing all structure fields.
         */
        protected Summary(
          StructValue __dynamicStructureFields) {
            // Keeps the given struct value as the base for _getDataValue and as the source of
            // _getCanonicalName. The typed fields are not filled in from it here.
            this.__dynamicStructureFields = __dynamicStructureFields;
        }

        /**
         * @return {@link String}
         */
        public String getName() {
            return this.name;
        }

        /**
         * @param name {@link String}
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return {@link List}&lt;{@link String}&gt;
         */
        public List<String> getTopics() {
            return this.topics;
        }

        /**
         * @param topics {@link List}&lt;{@link String}&gt;
         */
        public void setTopics(List<String> topics) {
            this.topics = topics;
        }

        /**
         * @return {@link Status}
         */
        public Status getStatus() {
            return this.status;
        }

        /**
         * @param status {@link Status}
         */
        public void setStatus(Status status) {
            this.status = status;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getType()
         */
        @Override
        public StructType _getType() {
            return ConsumersDefinitions.summary;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.StaticStructure#_getDataValue()
         */
        @Override
        public StructValue _getDataValue() {
            // The stored dynamic value is copied, never modified. The typed fields are written
            // over the copy afterwards, so they win over any same-named entry in it. Swapping the
            // two steps would let stale entries replace the current field values.
            StructValue dataValue = null;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue dataValue) {
            // Each key must match a field name registered in __initStructType, because getField
            // looks the type up by that name.
            dataValue.setField("name", BindingsUtil.toDataValue(this.name, _getType().getField("name")));
            dataValue.setField("topics", BindingsUtil.toDataValue(this.topics, _getType().getField("topics")));
            dataValue.setField("status", BindingsUtil.toDataValue(this.status, _getType().getField("status")));
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_validate()
         */
        @Override
        public void _validate() {
            // Validates a freshly built value, so both the current setter values and any dynamic
            // fields are checked.
            _getType().validate(_getDataValue());
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode are both delegated to BindingsUtil. Keep the two consistent if
            // either is replaced.
            return BindingsUtil.areEqual(this, obj);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return BindingsUtil.computeHashCode(this);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Dynamic fields are passed along so they also appear in the text.
            return BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.Structure#_hasTypeNameOf(java.lang.Class)
         */
        @Override
        public boolean _hasTypeNameOf(Class<? extends Structure> cls) {
            // Builds a complete data value on every call.
            return BindingsUtil.hasTypeNameOf(_getDataValue(), cls);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_convertTo(java.lang.Class)
         */
        @Override
        public <T extends Structure> T _convertTo(Class<T> type) {
            return BindingsUtil.convertTo(this, type);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_setDynamicField(java.lang.String,
         * com.vmware.vapi.data.DataValue)
         */
        @Override
        public void _setDynamicField(String name, DataValue value) {
            // The names "name", "topics" and "status" are refused here. A dynamic entry with one
            // of those names would be overwritten by _getDataValue anyway.
            if (this._getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            } else {
                if (__dynamicStructureFields == null) {
                    // Created on the first dynamic field and named with this class's canonical
                    // type name.
                    __dynamicStructureFields = createEmptyStructValue();
                }
                __dynamicStructureFields.setField(name, value);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_getDynamicField(java.lang.String)
         */
        @Override
        public DataValue _getDynamicField(String name) {
            // Throws for a missing name rather than returning null. It also throws when no dynamic
            // field has ever been set.
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(name)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
            } else {
                return __dynamicStructureFields.getField(name);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_getDynamicFieldNames()
         */
        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                // Never returns null. With no dynamic fields it returns an empty set.
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        /**
         * @return The class type of the structure
         */
        public static StructType _getClassType() {
            return ConsumersDefinitions.summary;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getCanonicalName()
         */
        @Override
        public String _getCanonicalName() {
            // When a struct value was supplied, its own name is reported. That name can differ
            // from the type name of this class.
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ConsumersDefinitions.summary.getName();
            }
        }

        /**
         * @return The canonical type name of the structure.
         */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * @return Implementation of the _newInstance method
         */
        public static Summary _newInstance(
          StructValue structValue) {
            // Identical to _newInstance2. Both only wrap the given struct value.
            return new Summary(structValue);
        }

        /**
         * @return Implementation of the _newInstance2 method
         */
        public static Summary _newInstance2(
          StructValue structValue) {
            return new Summary(structValue);
        }
        

        /**
         * Builder class for {@link Summary} instances
         */
        public final static class Builder {

            private String name;
            private List<String> topics;
            private Status status;

            public Builder(String name,
                List<String> topics,
                Status status) {
                this.name = name;
                this.topics = topics;
                this.status = status;
            }

            /**
             * @return The newly created Summary instance.
             */
            public Summary build() {
                // References are passed through unchanged. The same topics list object ends up in
                // the built instance, so later changes to that list are visible there.
                Summary newInstance = new Summary();
                newInstance.setName(this.name);
                newInstance.setTopics(this.topics);
                newInstance.setStatus(this.status);
                return newInstance;
            }

        }
        

        /**
         * @return The {@link StructType} representing the Summary
         *     class.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            List<ConstraintValidator> structValidators = null;
            // LinkedHashMap keeps the fields in insertion order: name, topics, status. Only
            // lookups by name use fieldNameMap, so a plain HashMap is enough for it.
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("name", new IdType(RESOURCE_TYPE));
            fieldDetails = new StructType.FieldNameDetails("name", "name", "getName", "setName");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            // Each element is an identifier of the topic resource type.
            fields.put("topics", new ListType(new IdType("com.vmware.appliance.observability.topic")));
            fieldDetails = new StructType.FieldNameDetails("topics", "topics", "getTopics", "setTopics");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            // Ties the wire enumeration name to the Status class, so incoming values are mapped
            // through Status.
            fields.put("status", new EnumType("com.vmware.appliance.observability.consumers.status",Status.class));
            fieldDetails = new StructType.FieldNameDetails("status", "status", "getStatus", "setStatus");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            // This canonical name is what _getCanonicalTypeName and new StructValue instances
            // carry.
            return new StructType("com.vmware.appliance.observability.consumers.summary",
                 fields,
                 Summary.class,
                 structValidators,
                 false,
                 null,
                 fieldNameMap,
                 null,
                 null);
        }

    }

    /**
     * 
     * target details <p>Description: Complex info about a target.
     */
    final public static class Info implements Serializable, StaticStructure
         {

        /**
         * Fixed so serialized instances stay readable while the class shape stays compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * connection info
         */
        private List<String> topics;

        /**
         * status of the connection
         */
        private Status status;

        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;



        /**
         * Default constructor
         */
        public Info() {
        }

        /**
         * Constructor used by the _newInstance method
         * 
         * @param __dynamicStructureFields a structure value containing all structure fields.
         */
        protected Info(
          StructValue __dynamicStructureFields) {
            // Keeps the given struct value as the base for _getDataValue. The typed fields are not
            // filled in from it here.
            this.__dynamicStructureFields = __dynamicStructureFields;
        }

        /**
         * @return {@link List}&lt;{@link String}&gt;
         */
        public List<String> getTopics() {
            return this.topics;
        }

        /**
         * @param topics {@link List}&lt;{@link String}&gt;
         */
        public void setTopics(List<String> topics) {
            this.topics = topics;
        }

        /**
         * @return {@link Status}
         */
        public Status getStatus() {
            return this.status;
        }

        /**
         * @param status {@link Status}
         */
        public void setStatus(Status status) {
            this.status = status;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getType()
         */
        @Override
        public StructType _getType() {
            return ConsumersDefinitions.info;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.StaticStructure#_getDataValue()
         */
        @Override
        public StructValue _getDataValue() {
            // Copy the dynamic value first, then write the typed fields over it, so the typed
            // fields take precedence.
            StructValue dataValue = null;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue dataValue) {
            dataValue.setField("topics", BindingsUtil.toDataValue(this.topics, _getType().getField("topics")));
            dataValue.setField("status", BindingsUtil.toDataValue(this.status, _getType().getField("status")));
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_validate()
         */
        @Override
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            return BindingsUtil.areEqual(this, obj);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return BindingsUtil.computeHashCode(this);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.Structure#_hasTypeNameOf(java.lang.Class)
         */
        @Override
        public boolean _hasTypeNameOf(Class<? extends Structure> cls) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), cls);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_convertTo(java.lang.Class)
         */
        @Override
        public <T extends Structure> T _convertTo(Class<T> type) {
            return BindingsUtil.convertTo(this, type);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_setDynamicField(java.lang.String,
         * com.vmware.vapi.data.DataValue)
         */
        @Override
        public void _setDynamicField(String name, DataValue value) {
            // "topics" and "status" are refused as dynamic names because they are static fields of
            // this type.
            if (this._getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            } else {
                if (__dynamicStructureFields == null) {
                    __dynamicStructureFields = createEmptyStructValue();
                }
                __dynamicStructureFields.setField(name, value);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_getDynamicField(java.lang.String)
         */
        @Override
        public DataValue _getDynamicField(String name) {
            // Throws when the name is absent, including when no dynamic field was ever set.
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(name)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
            } else {
                return __dynamicStructureFields.getField(name);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_getDynamicFieldNames()
         */
        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        /**
         * @return The class type of the structure
         */
        public static StructType _getClassType() {
            return ConsumersDefinitions.info;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getCanonicalName()
         */
        @Override
        public String _getCanonicalName() {
            // Reports the supplied struct value's own name when one is present.
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ConsumersDefinitions.info.getName();
            }
        }

        /**
         * @return The canonical type name of the structure.
         */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * @return Implementation of the _newInstance method
         */
        public static Info _newInstance(
          StructValue structValue) {
            return new Info(structValue);
        }

        /**
         * @return Implementation of the _newInstance2 method
         */
        public static Info _newInstance2(
          StructValue structValue) {
            return new Info(structValue);
        }
        

        /**
         * Builder class for {@link Info} instances
         */
        public final static class Builder {

            private List<String> topics;
            private Status status;

            /**
             * Both fields are required, so both are constructor arguments. The list reference is
             * stored as given.
             */
            public Builder(List<String> topics,
                Status status) {
                this.topics = topics;
                this.status = status;
            }

            /**
             * @return The newly created Info instance.
             */
            public Info build() {
                Info newInstance = new Info();
                newInstance.setTopics(this.topics);
                newInstance.setStatus(this.status);
                return newInstance;
            }

        }
        

        /**
         * @return The {@link StructType} representing the Info
         *     class.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            List<ConstraintValidator> structValidators = null;
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            // Unlike UpdateSpec, neither field is wrapped in OptionalType.
            fields.put("topics", new ListType(new IdType("com.vmware.appliance.observability.topic")));
            fieldDetails = new StructType.FieldNameDetails("topics", "topics", "getTopics", "setTopics");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("status", new EnumType("com.vmware.appliance.observability.consumers.status",Status.class));
            fieldDetails = new StructType.FieldNameDetails("status", "status", "getStatus", "setStatus");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            return new StructType("com.vmware.appliance.observability.consumers.info",
                 fields,
                 Info.class,
                 structValidators,
                 false,
                 null,
                 fieldNameMap,
                 null,
                 null);
        }

    }

    /**
     * Holds the same three required fields as Summary. The "name" field is typed as a consumer
     * identifier through RESOURCE_TYPE.
     */
    final public static class CreateSpec implements Serializable, StaticStructure
         {

        /**
         * Fixed so serialized instances stay readable while the class shape stays compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * connection identifier
         */
        private String name;

        /**
         * connection info
         */
        private List<String> topics;

        /**
         * status of the connection
         */
        private Status status;

        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;



        /**
         * Default constructor
         */
        public CreateSpec() {
        }

        /**
         * Constructor used by the _newInstance method
         * 
         * @param __dynamicStructureFields a structure value containing all structure fields.
         */
        protected CreateSpec(
          StructValue __dynamicStructureFields) {
            this.__dynamicStructureFields = __dynamicStructureFields;
        }

        /**
         * @return {@link String}
         */
        public String getName() {
            return this.name;
        }

        /**
         * @param name {@link String}
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return {@link List}&lt;{@link String}&gt;
         */
        public List<String> getTopics() {
            return this.topics;
        }

        /**
         * @param topics {@link List}&lt;{@link String}&gt;
         */
        public void setTopics(List<String> topics) {
            this.topics = topics;
        }

        /**
         * @return {@link Status}
         */
        public Status getStatus() {
            return this.status;
        }

        /**
         * @param status {@link Status}
         */
        public void setStatus(Status status) {
            this.status = status;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getType()
         */
        @Override
        public StructType _getType() {
            return ConsumersDefinitions.createSpec;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.StaticStructure#_getDataValue()
         */
        @Override
        public StructValue _getDataValue() {
            // Typed fields are written after the copy is made, so they replace any same-named
            // dynamic entry.
            StructValue dataValue = null;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue dataValue) {
            dataValue.setField("name", BindingsUtil.toDataValue(this.name, _getType().getField("name")));
            dataValue.setField("topics", BindingsUtil.toDataValue(this.topics, _getType().getField("topics")));
            dataValue.setField("status", BindingsUtil.toDataValue(this.status, _getType().getField("status")));
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_validate()
         */
        @Override
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            return BindingsUtil.areEqual(this, obj);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return BindingsUtil.computeHashCode(this);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.Structure#_hasTypeNameOf(java.lang.Class)
         */
        @Override
        public boolean _hasTypeNameOf(Class<? extends Structure> cls) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), cls);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_convertTo(java.lang.Class)
         */
        @Override
        public <T extends Structure> T _convertTo(Class<T> type) {
            return BindingsUtil.convertTo(this, type);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_setDynamicField(java.lang.String,
         * com.vmware.vapi.data.DataValue)
         */
        @Override
        public void _setDynamicField(String name, DataValue value) {
            // "name", "topics" and "status" cannot be set as dynamic fields on this type.
            if (this._getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            } else {
                if (__dynamicStructureFields == null) {
                    __dynamicStructureFields = createEmptyStructValue();
                }
                __dynamicStructureFields.setField(name, value);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_getDynamicField(java.lang.String)
         */
        @Override
        public DataValue _getDynamicField(String name) {
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(name)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
            } else {
                return __dynamicStructureFields.getField(name);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_getDynamicFieldNames()
         */
        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        /**
         * @return The class type of the structure
         */
        public static StructType _getClassType() {
            return ConsumersDefinitions.createSpec;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getCanonicalName()
         */
        @Override
        public String _getCanonicalName() {
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ConsumersDefinitions.createSpec.getName();
            }
        }

        /**
         * @return The canonical type name of the structure.
         */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * @return Implementation of the _newInstance method
         */
        public static CreateSpec _newInstance(
          StructValue structValue) {
            return new CreateSpec(structValue);
        }

        /**
         * @return Implementation of the _newInstance2 method
         */
        public static CreateSpec _newInstance2(
          StructValue structValue) {
            return new CreateSpec(structValue);
        }
        

        /**
         * Builder class for {@link CreateSpec} instances
         */
        public final static class Builder {

            private String name;
            private List<String> topics;
            private Status status;

            /**
             * All fields are required, so all are constructor arguments. The topics list is shared
             * with the built instance, not copied.
             */
            public Builder(String name,
                List<String> topics,
                Status status) {
                this.name = name;
                this.topics = topics;
                this.status = status;
            }

            /**
             * @return The newly created CreateSpec instance.
             */
            public CreateSpec build() {
                CreateSpec newInstance = new CreateSpec();
                newInstance.setName(this.name);
                newInstance.setTopics(this.topics);
                newInstance.setStatus(this.status);
                return newInstance;
            }

        }
        

        /**
         * @return The {@link StructType} representing the CreateSpec
         *     class.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            List<ConstraintValidator> structValidators = null;
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("name", new IdType(RESOURCE_TYPE));
            fieldDetails = new StructType.FieldNameDetails("name", "name", "getName", "setName");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("topics", new ListType(new IdType("com.vmware.appliance.observability.topic")));
            fieldDetails = new StructType.FieldNameDetails("topics", "topics", "getTopics", "setTopics");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            fields.put("status", new EnumType("com.vmware.appliance.observability.consumers.status",Status.class));
            fieldDetails = new StructType.FieldNameDetails("status", "status", "getStatus", "setStatus");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            // This canonical name is also the name given to every empty StructValue this class
            // creates.
            return new StructType("com.vmware.appliance.observability.consumers.create_spec",
                 fields,
                 CreateSpec.class,
                 structValidators,
                 false,
                 null,
                 fieldNameMap,
                 null,
                 null);
        }

    }

    /**
     * Both fields are optional. A field left null stays unset in the request.
     */
    final public static class UpdateSpec implements Serializable, StaticStructure
         {

        /**
         * Fixed so serialized instances stay readable while the class shape stays compatible.
         */
        private static final long serialVersionUID = 1L;

        /**
         * connection info (optional)
         */
        private List<String> topics;

        /**
         * status of the consumer (optional)
         */
        private Status status;

        /**
         * An internal field for saving properties that do not appear in the class explicitly.
         */
        protected StructValue __dynamicStructureFields;



        /**
         * Default constructor
         */
        public UpdateSpec() {
        }

        /**
         * Constructor used by the _newInstance method
         * 
         * @param __dynamicStructureFields a structure value containing all structure fields.
         */
        protected UpdateSpec(
          StructValue __dynamicStructureFields) {
            this.__dynamicStructureFields = __dynamicStructureFields;
        }

        /**
         * @return {@link List}&lt;{@link String}&gt;
         */
        public List<String> getTopics() {
            return this.topics;
        }

        /**
         * @param topics {@link List}&lt;{@link String}&gt;
         */
        public void setTopics(List<String> topics) {
            this.topics = topics;
        }

        /**
         * @return {@link Status}
         */
        public Status getStatus() {
            return this.status;
        }

        /**
         * @param status {@link Status}
         */
        public void setStatus(Status status) {
            this.status = status;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getType()
         */
        @Override
        public StructType _getType() {
            return ConsumersDefinitions.updateSpec;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.StaticStructure#_getDataValue()
         */
        @Override
        public StructValue _getDataValue() {
            StructValue dataValue = null;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * Null fields are still passed to toDataValue. Here the field types are OptionalType,
         * unlike the other structures.
         */
        protected void _updateDataValue(StructValue dataValue) {
            dataValue.setField("topics", BindingsUtil.toDataValue(this.topics, _getType().getField("topics")));
            dataValue.setField("status", BindingsUtil.toDataValue(this.status, _getType().getField("status")));
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_validate()
         */
        @Override
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            return BindingsUtil.areEqual(this, obj);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return BindingsUtil.computeHashCode(this);
        }

        /* (non-Javadoc)
         * 
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.Structure#_hasTypeNameOf(java.lang.Class)
         */
        @Override
        public boolean _hasTypeNameOf(Class<? extends Structure> cls) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), cls);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_convertTo(java.lang.Class)
         */
        @Override
        public <T extends Structure> T _convertTo(Class<T> type) {
            return BindingsUtil.convertTo(this, type);
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_setDynamicField(java.lang.String,
         * com.vmware.vapi.data.DataValue)
         */
        @Override
        public void _setDynamicField(String name, DataValue value) {
            // "topics" and "status" cannot be set as dynamic fields on this type.
            if (this._getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            } else {
                if (__dynamicStructureFields == null) {
                    __dynamicStructureFields = createEmptyStructValue();
                }
                __dynamicStructureFields.setField(name, value);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.StaticStructure#_getDynamicField(java.lang.String)
         */
        @Override
        public DataValue _getDynamicField(String name) {
            if (__dynamicStructureFields == null || !__dynamicStructureFields.getFieldNames().contains(name)) {
                throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
            } else {
                return __dynamicStructureFields.getField(name);
            }
        }

        /* (non-Javadoc)
         * 
         * @see
         * com.vmware.vapi.bindings.DynamicStructure#_getDynamicFieldNames()
         */
        @Override
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        /**
         * @return The class type of the structure
         */
        public static StructType _getClassType() {
            return ConsumersDefinitions.updateSpec;
        }

        /* (non-Javadoc)
         * 
         * @see com.vmware.vapi.bindings.Structure#_getCanonicalName()
         */
        @Override
        public String _getCanonicalName() {
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ConsumersDefinitions.updateSpec.getName();
            }
        }

        /**
         * @return The canonical type name of the structure.
         */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * @return Implementation of the _newInstance method
         */
        public static UpdateSpec _newInstance(
          StructValue structValue) {
            return new UpdateSpec(structValue);
        }

        /**
         * @return Implementation of the _newInstance2 method
         */
        public static UpdateSpec _newInstance2(
          StructValue structValue) {
            return new UpdateSpec(structValue);
        }
        

        /**
         * Builder class for {@link UpdateSpec} instances
         */
        public final static class Builder {

            private List<String> topics;
            private Status status;

            public Builder setTopics(List<String> topics) {
                this.topics = topics;
                return this;
            }

            public Builder setStatus(Status status) {
                this.status = status;
                return this;
            }

            /**
             * @return The newly created UpdateSpec instance.
             */
            public UpdateSpec build() {
                // Unset builder fields carry over as null.
                UpdateSpec newInstance = new UpdateSpec();
                newInstance.setTopics(this.topics);
                newInstance.setStatus(this.status);
                return newInstance;
            }

        }
        

        /**
         * @return The {@link StructType} representing the UpdateSpec
         *     class.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails fieldDetails = null;
            List<ConstraintValidator> structValidators = null;
            Map<String, Type> fields = new LinkedHashMap<String, Type>();
            Map<String, StructType.FieldNameDetails> fieldNameMap = new HashMap<String, StructType.FieldNameDetails>();
            // OptionalType around the list lets the field be absent, unlike the plain ListType in
            // CreateSpec.
            fields.put("topics", new OptionalType(new ListType(new IdType("com.vmware.appliance.observability.topic"))));
            fieldDetails = new StructType.FieldNameDetails("topics", "topics", "getTopics", "setTopics");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            // The status is optional here, though it is required in CreateSpec, Summary and Info.
            fields.put("status", new OptionalType(new EnumType("com.vmware.appliance.observability.consumers.status",Status.class)));
            fieldDetails = new StructType.FieldNameDetails("status", "status", "getStatus", "setStatus");
            fieldNameMap.put(fieldDetails.getCanonicalName(), fieldDetails);
            return new StructType("com.vmware.appliance.observability.consumers.update_spec",
                 fields,
                 UpdateSpec.class,
                 structValidators,
                 false,
                 null,
                 fieldNameMap,
                 null,
                 null);
        }

    }
}
