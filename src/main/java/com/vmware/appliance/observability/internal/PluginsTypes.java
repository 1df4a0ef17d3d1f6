/*
 * Defines the data types of a plugin-management service: an open State enumeration and four
 * structures (Summary, Info, CreateSpec, UpdateSpec) that map typed Java fields to the bindings'
 * generic StructValue and back. Each structure's __initStructType builds its StructType schema.
 * _getType reads that schema back through PluginsDefinitions, and _updateDataValue takes each
 * field's type from it. _getDataValue starts from a copy of any dynamic fields and then writes the
 * static fields over it. _validate, _hasTypeNameOf and the equality helpers all work from that
 * value. Instances come from the no-arg constructor plus setters, from a Builder, or from
 * _newInstance wrapping a received StructValue.
 */
package com.vmware.appliance.observability.internal;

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
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PluginsTypes {
    /**
     * Service identifier used by the bindings; every structure type name below extends it, e.g.
     * the Summary type name is this id followed by ".summary".
     */
    public final static String _VAPI_SERVICE_ID = "com.vmware.appliance.observability.internal.plugins";
    /**
     * Passed to IdType for the name fields of Summary and CreateSpec, so those names are typed as
     * identifiers of this resource rather than plain strings.
     */
    public final static String RESOURCE_TYPE = "com.vmware.appliance.observability.plugin";

    /**
     * Open enumeration: besides the three shared constants, valueOf creates a fresh State for any
     * other name instead of failing, so callers must be ready for values outside the known set.
     */
    public final static class State extends ApiEnumeration<State> {
        public static final State STOPPED = new State("STOPPED");
        public static final State RUNNING = new State("RUNNING");
        public static final State OFFLOADED = new State("OFFLOADED");

        /**
         * Fixed order of the known constants, read by values() and by the name map below.
         */
        private static final State[] $VALUES = {STOPPED, RUNNING, OFFLOADED};
        private static final long serialVersionUID = 1L;
        /**
         * Static initializers run in textual order, so this must stay after $VALUES; moved above
         * it, buildNameMap would receive null.
         */
        private static final Map<String, State> $NAME_TO_VALUE_MAP = ApiEnumeration.buildNameMap($VALUES);

        /**
         * Plain Java enum mirroring the constants so callers can switch on getEnumValue();
         * _UNKNOWN stands for every name outside the three.
         */
        public static enum Values { STOPPED, RUNNING, OFFLOADED, _UNKNOWN };

        /**
         * Yields a State whose name is "_UNKNOWN", which getEnumValue then reports as
         * Values._UNKNOWN.
         */
        private State() {
            super(Values._UNKNOWN.name());
        }

        private State(String name) {
            super(name);
        }

        public static State[] values() {
            // Returns a copy so callers cannot reorder or overwrite the shared array behind the
            // name map.
            return $VALUES.clone();
        }

        /**
         * Known names return the shared constant; any other name gets a new instance each call,
         * e.g. valueOf("PAUSED") yields a State whose getEnumValue() is _UNKNOWN and which is not
         * == to any constant, so compare through getEnumValue() rather than identity.
         */
        public static State valueOf(String name) {
            // Rejected up front with NullPointerException, before the map lookup or the
            // constructor can see a null name.
            if (name == null) {
                throw new NullPointerException();
            }
            final State state = $NAME_TO_VALUE_MAP.get(name);
            if (state != null) {
                return state;
            }
            return new State(name);
        }

        /**
         * True for any name outside the three constants, and also for a State literally named
         * "_UNKNOWN".
         */
        public boolean isUnknown() {
            return (this.getEnumValue() == Values._UNKNOWN);
        }

        /**
         * Values.valueOf is case-sensitive and throws IllegalArgumentException for unknown names;
         * that case is mapped to _UNKNOWN, e.g. "RUNNING" gives RUNNING while "running" gives
         * _UNKNOWN.
         */
        public Values getEnumValue() {
            try {
                return Values.valueOf(this.name());
            } catch (IllegalArgumentException e) {
                return Values._UNKNOWN;
            }
        }

        /**
         * On deserialization the read object is replaced by valueOf(name()), so known names come
         * back as the shared constants and identity comparison with STOPPED, RUNNING or OFFLOADED
         * still holds.
         */
        private Object readResolve() {
            return valueOf(name());
        }
    };

    /**
     * Structure pairing a plugin's name and info text with its State; typed fields hold the static
     * values, and __dynamicStructureFields holds any extra fields.
     */
    public final static class Summary implements Serializable, StaticStructure {
        private static final long serialVersionUID = 1L;
        private String name;   // Required
        private String info;   // Required
        private State state;   // Required

        public Summary() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        /**
         * Schema shared by all instances; _updateDataValue reads each field's declared type from
         * it.
         */
        public StructType _getType() {
            return PluginsDefinitions.summary;
        }

        /**
         * Copies the dynamic holder rather than writing into it, so the stored value is never
         * changed by this call; static fields are then written over the copy, so the typed Java
         * fields always win over same-named entries in a wrapped StructValue.
         */
        public StructValue _getDataValue() {
            StructValue dataValue;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        protected void _updateDataValue(StructValue structValue) {
            // Each value is converted with its declared type: name through the IdType, info as a
            // string, state through the EnumType bound to State.
            structValue.setField("name", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(name,        _getType().getField("name")));
            structValue.setField("info", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(info,        _getType().getField("info")));
            structValue.setField("state", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(state,        _getType().getField("state")));
        }

        /**
         * Builds a fresh data value first, so validation sees the current setter values together
         * with any dynamic fields.
         */
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        /**
         * equals and hashCode both delegate to BindingsUtil, which keeps them consistent with each
         * other; change them together or not at all.
         */
        public boolean equals(Object obj) {
            return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
        }

        public int hashCode() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
        }

        public String toString() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        /**
         * Builds the whole data value on every call just to read its type name.
         */
        public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), clazz);
        }

        public <T extends Structure> T _convertTo(Class<T> clazz) {
            return BindingsUtil.convertTo(this, clazz);
        }

        /**
         * Names of static fields ("name", "info", "state") are refused so a dynamic entry can
         * never shadow a typed field; the holder is created lazily on the first accepted name.
         */
        public void _setDynamicField(String name, DataValue value) {
            if (_getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            }
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(name, value);
        }

        /**
         * Throws when the name is absent, including when no dynamic field was ever set, instead of
         * returning null.
         */
        public DataValue _getDynamicField(String name) {
            if (__dynamicStructureFields != null) {
                if (__dynamicStructureFields.getFieldNames().contains(name)) {
                    return __dynamicStructureFields.getField(name);
                }
            }
            throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
        }

        /**
         * Names come straight from the holder, so for an instance wrapped by _newInstance they are
         * whatever fields that StructValue carried.
         */
        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        public static StructType _getClassType() {
            return PluginsDefinitions.summary;
        }

        /**
         * A wrapped StructValue's own name takes precedence, so an instance wrapping a value of
         * another type reports that type's name rather than the schema's.
         */
        public String _getCanonicalName() {
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            }
            return PluginsDefinitions.summary.getName();
        }

        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        /**
         * Empty value named after the schema's type, used as the start of both data values and the
         * dynamic holder.
         */
        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * Stays null until a dynamic field is set or an instance is built around a StructValue.
         */
        protected StructValue __dynamicStructureFields;

        /**
         * Stores the given StructValue as the dynamic holder without copying it and leaves the
         * typed fields null, so getName() and the other getters return null on such an instance.
         */
        protected Summary(StructValue structValue) {
            __dynamicStructureFields = structValue;
        }

        /**
         * Wraps a received StructValue through the protected constructor.
         */
        public static Summary _newInstance(StructValue structValue) {
            return new Summary(structValue);
        }

        /**
         * Builds the same way as _newInstance.
         */
        public static Summary _newInstance2(StructValue structValue) {
            return new Summary(structValue);
        }

        /**
         * Takes all three required values in its constructor so none can be left out; each build()
         * call returns a new Summary.
         */
        public static final class Builder {
            private String name;   // Required
            private String info;   // Required
            private State state;   // Required

            public Builder(String name, String info, State state) {
                this.name = name;
                this.info = info;
                this.state = state;
            }

            public Summary build() {
                Summary result = new Summary();
                result.setName(name);
                result.setInfo(info);
                result.setState(state);
                return result;
            }
        }

        /**
         * The LinkedHashMap keeps fields in declaration order (name, info, state);
         * fieldNameDetails links each canonical field name to its Java getter and setter, and a
         * null fieldValidators list adds no cross-field checks.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails nameDetails = null;
            final List<ConstraintValidator> fieldValidators = null;
            final Map<String, Type> fields = new LinkedHashMap<String, Type>();
            final Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();
            // Typing name as an IdType of RESOURCE_TYPE marks it as a plugin identifier in the
            // schema.
            fields.put("name", new IdType(RESOURCE_TYPE));
            nameDetails = new StructType.FieldNameDetails("name", "name", "getName", "setName");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            fields.put("info", new StringType());
            nameDetails = new StructType.FieldNameDetails("info", "info", "getInfo", "setInfo");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            // The enum type name together with State.class lets the bindings turn the wire string
            // into a State, with unknown names going through State.valueOf.
            fields.put("state", new EnumType("com.vmware.appliance.observability.internal.plugins.state", State.class));
            nameDetails = new StructType.FieldNameDetails("state", "state", "getState", "setState");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            // The type name given here is what _getCanonicalTypeName returns and what
            // createEmptyStructValue names new values with.
            return new StructType("com.vmware.appliance.observability.internal.plugins.summary", fields, com.vmware.appliance.observability.internal.PluginsTypes.Summary.class, fieldValidators, false, null, fieldNameDetails, null, null);
        }
    }

    /**
     * Structure with a plugin's info text and State but no name.
     */
    public final static class Info implements Serializable, StaticStructure {
        private static final long serialVersionUID = 1L;
        private String info;   // Required
        private State state;   // Required

        public Info() {
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public StructType _getType() {
            return PluginsDefinitions.info;
        }

        /**
         * Same copy-then-overwrite order as Summary, so dynamic fields survive and the stored
         * holder stays untouched.
         */
        public StructValue _getDataValue() {
            StructValue dataValue;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * Writes only info and state; any other entry in a wrapped StructValue passes through
         * unchanged as a dynamic field.
         */
        protected void _updateDataValue(StructValue structValue) {
            structValue.setField("info", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(info,        _getType().getField("info")));
            structValue.setField("state", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(state,        _getType().getField("state")));
        }

        public void _validate() {
            _getType().validate(_getDataValue());
        }

        public boolean equals(Object obj) {
            return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
        }

        public int hashCode() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
        }

        public String toString() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), clazz);
        }

        public <T extends Structure> T _convertTo(Class<T> clazz) {
            return BindingsUtil.convertTo(this, clazz);
        }

        /**
         * Refuses "info" and "state", the two static names of this structure.
         */
        public void _setDynamicField(String name, DataValue value) {
            if (_getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            }
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(name, value);
        }

        /**
         * Throws for absent names, including when the holder is still null.
         */
        public DataValue _getDynamicField(String name) {
            if (__dynamicStructureFields != null) {
                if (__dynamicStructureFields.getFieldNames().contains(name)) {
                    return __dynamicStructureFields.getField(name);
                }
            }
            throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
        }

        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        public static StructType _getClassType() {
            return PluginsDefinitions.info;
        }

        /**
         * Prefers the wrapped value's own name over the schema name.
         */
        public String _getCanonicalName() {
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            }
            return PluginsDefinitions.info.getName();
        }

        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        protected StructValue __dynamicStructureFields;

        /**
         * Keeps the given value as the dynamic holder; info and state stay null until set.
         */
        protected Info(StructValue structValue) {
            __dynamicStructureFields = structValue;
        }

        public static Info _newInstance(StructValue structValue) {
            return new Info(structValue);
        }

        public static Info _newInstance2(StructValue structValue) {
            return new Info(structValue);
        }

        /**
         * Requires both info and state up front; each build() returns a new Info.
         */
        public static final class Builder {
            private String info;   // Required
            private State state;   // Required

            public Builder(String info, State state) {
                this.info = info;
                this.state = state;
            }

            public Info build() {
                Info result = new Info();
                result.setInfo(info);
                result.setState(state);
                return result;
            }
        }

        /**
         * Two fields in order, info then state; state reuses the same enum type name as Summary's
         * state.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails nameDetails = null;
            final List<ConstraintValidator> fieldValidators = null;
            final Map<String, Type> fields = new LinkedHashMap<String, Type>();
            final Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("info", new StringType());
            nameDetails = new StructType.FieldNameDetails("info", "info", "getInfo", "setInfo");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            fields.put("state", new EnumType("com.vmware.appliance.observability.internal.plugins.state", State.class));
            nameDetails = new StructType.FieldNameDetails("state", "state", "getState", "setState");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            return new StructType("com.vmware.appliance.observability.internal.plugins.info", fields, com.vmware.appliance.observability.internal.PluginsTypes.Info.class, fieldValidators, false, null, fieldNameDetails, null, null);
        }
    }

    /**
     * Structure with a new plugin's name and info text; unlike Summary it has no State field.
     */
    public final static class CreateSpec implements Serializable, StaticStructure {
        private static final long serialVersionUID = 1L;
        private String name;   // Required
        private String info;   // Required

        public CreateSpec() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public StructType _getType() {
            return PluginsDefinitions.createSpec;
        }

        /**
         * Copies any dynamic fields, then writes name and info over the copy.
         */
        public StructValue _getDataValue() {
            StructValue dataValue;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * name is converted with the IdType of RESOURCE_TYPE and info as a plain string.
         */
        protected void _updateDataValue(StructValue structValue) {
            structValue.setField("name", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(name,        _getType().getField("name")));
            structValue.setField("info", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(info,        _getType().getField("info")));
        }

        public void _validate() {
            _getType().validate(_getDataValue());
        }

        public boolean equals(Object obj) {
            return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
        }

        public int hashCode() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
        }

        public String toString() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), clazz);
        }

        public <T extends Structure> T _convertTo(Class<T> clazz) {
            return BindingsUtil.convertTo(this, clazz);
        }

        /**
         * Refuses "name" and "info", the two static names here.
         */
        public void _setDynamicField(String name, DataValue value) {
            if (_getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            }
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(name, value);
        }

        /**
         * Throws unless the name was set as a dynamic field or carried in by a wrapped
         * StructValue.
         */
        public DataValue _getDynamicField(String name) {
            if (__dynamicStructureFields != null) {
                if (__dynamicStructureFields.getFieldNames().contains(name)) {
                    return __dynamicStructureFields.getField(name);
                }
            }
            throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
        }

        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        public static StructType _getClassType() {
            return PluginsDefinitions.createSpec;
        }

        /**
         * The wrapped value's own name wins over the schema name.
         */
        public String _getCanonicalName() {
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            }
            return PluginsDefinitions.createSpec.getName();
        }

        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        protected StructValue __dynamicStructureFields;

        /**
         * Keeps the given value as the dynamic holder; name and info stay null.
         */
        protected CreateSpec(StructValue structValue) {
            __dynamicStructureFields = structValue;
        }

        public static CreateSpec _newInstance(StructValue structValue) {
            return new CreateSpec(structValue);
        }

        public static CreateSpec _newInstance2(StructValue structValue) {
            return new CreateSpec(structValue);
        }

        public static final class Builder {
            private String name;   // Required
            private String info;   // Required

            /**
             * Takes both required values; each build() returns a new CreateSpec.
             */
            public Builder(String name, String info) {
                this.name = name;
                this.info = info;
            }

            public CreateSpec build() {
                CreateSpec result = new CreateSpec();
                result.setName(name);
                result.setInfo(info);
                return result;
            }
        }

        /**
         * name is typed as a RESOURCE_TYPE identifier, the same as in Summary.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails nameDetails = null;
            final List<ConstraintValidator> fieldValidators = null;
            final Map<String, Type> fields = new LinkedHashMap<String, Type>();
            final Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("name", new IdType(RESOURCE_TYPE));
            nameDetails = new StructType.FieldNameDetails("name", "name", "getName", "setName");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            fields.put("info", new StringType());
            nameDetails = new StructType.FieldNameDetails("info", "info", "getInfo", "setInfo");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            return new StructType("com.vmware.appliance.observability.internal.plugins.create_spec", fields, com.vmware.appliance.observability.internal.PluginsTypes.CreateSpec.class, fieldValidators, false, null, fieldNameDetails, null, null);
        }
    }

    /**
     * Structure carrying only the new info text; it has no name or State field.
     */
    public final static class UpdateSpec implements Serializable, StaticStructure {
        private static final long serialVersionUID = 1L;
        private String info;   // Required

        public UpdateSpec() {
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public StructType _getType() {
            return PluginsDefinitions.updateSpec;
        }

        /**
         * Copies any dynamic fields, then writes info over the copy.
         */
        public StructValue _getDataValue() {
            StructValue dataValue;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * Only info is written, so every other entry of a wrapped value stays a dynamic field.
         */
        protected void _updateDataValue(StructValue structValue) {
            structValue.setField("info", com.vmware.vapi.internal.bindings.BindingsUtil.toDataValue(info,        _getType().getField("info")));
        }

        public void _validate() {
            _getType().validate(_getDataValue());
        }

        public boolean equals(Object obj) {
            return com.vmware.vapi.internal.bindings.BindingsUtil.areEqual(this, obj);
        }

        public int hashCode() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.computeHashCode(this);
        }

        public String toString() {
            return com.vmware.vapi.internal.bindings.BindingsUtil.convertToString(this, __dynamicStructureFields);
        }

        public boolean _hasTypeNameOf(Class<? extends Structure> clazz) {
            return BindingsUtil.hasTypeNameOf(_getDataValue(), clazz);
        }

        public <T extends Structure> T _convertTo(Class<T> clazz) {
            return BindingsUtil.convertTo(this, clazz);
        }

        /**
         * Only "info" is refused; any other name is stored in the lazily created holder.
         */
        public void _setDynamicField(String name, DataValue value) {
            if (_getType().getFieldNames().contains(name)) {
                throw new BindingsException("The structure contains static field with name " + name);
            }
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(name, value);
        }

        /**
         * Throws unless the name is present in the holder.
         */
        public DataValue _getDynamicField(String name) {
            if (__dynamicStructureFields != null) {
                if (__dynamicStructureFields.getFieldNames().contains(name)) {
                    return __dynamicStructureFields.getField(name);
                }
            }
            throw new BindingsException("The structure doesn't contain dynamic field with name " + name);
        }

        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.emptySet();
            } else {
                return __dynamicStructureFields.getFieldNames();
            }
        }

        public static StructType _getClassType() {
            return PluginsDefinitions.updateSpec;
        }

        /**
         * The wrapped value's own name wins over the schema name.
         */
        public String _getCanonicalName() {
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            }
            return PluginsDefinitions.updateSpec.getName();
        }

        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        protected StructValue __dynamicStructureFields;

        /**
         * Keeps the given value as the dynamic holder; info stays null until set.
         */
        protected UpdateSpec(StructValue structValue) {
            __dynamicStructureFields = structValue;
        }

        public static UpdateSpec _newInstance(StructValue structValue) {
            return new UpdateSpec(structValue);
        }

        public static UpdateSpec _newInstance2(StructValue structValue) {
            return new UpdateSpec(structValue);
        }

        public static final class Builder {
            private String info;   // Required

            /**
             * The single required value is taken here; build() copies it into a new UpdateSpec.
             */
            public Builder(String info) {
                this.info = info;
            }

            public UpdateSpec build() {
                UpdateSpec result = new UpdateSpec();
                result.setInfo(info);
                return result;
            }
        }

        /**
         * Single-field schema; the null validators list adds no cross-field checks.
         */
        static StructType __initStructType() {
            StructType.FieldNameDetails nameDetails = null;
            final List<ConstraintValidator> fieldValidators = null;
            final Map<String, Type> fields = new LinkedHashMap<String, Type>();
            final Map<String, StructType.FieldNameDetails> fieldNameDetails = new HashMap<String, StructType.FieldNameDetails>();
            fields.put("info", new StringType());
            nameDetails = new StructType.FieldNameDetails("info", "info", "getInfo", "setInfo");
            fieldNameDetails.put(nameDetails.getCanonicalName(), nameDetails);
            // The type name ends in ".update_spec", and it is what this structure's
            // _getCanonicalTypeName returns.
            return new StructType("com.vmware.appliance.observability.internal.plugins.update_spec", fields, com.vmware.appliance.observability.internal.PluginsTypes.UpdateSpec.class, fieldValidators, false, null, fieldNameDetails, null, null);
        }
    }
}
