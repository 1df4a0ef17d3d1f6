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
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Types shared by the services API. RESOURCE_TYPE repeats the literal used by the IdType of the
 * name field in Summary and CreateSpec, so changing one does not change the others.
 */
public interface ServicesTypes {

    public final static java.lang.String RESOURCE_TYPE = "com.vmware.appliance.observability.service";

    /**
     * Identifier of the services API these types belong to.
     */
    public final static java.lang.String _VAPI_SERVICE_ID = "com.vmware.appliance.observability.services";

    /**
     * Open enumeration. valueOf never fails on a name it does not know, so a status sent by a
     * newer server keeps its original name through a round trip.
     */
    public final static class Status extends ApiEnumeration<Status> {

        
        /**
         * Each constant's name must equal a Values entry, or getEnumValue reports _UNKNOWN for it.
         */
        public static final Status ENABLED = new Status ("ENABLED");
        
        public static final Status DISABLED = new Status ("DISABLED");


        private final static long serialVersionUID = 1L;
        /**
         * Switch-friendly mirror of the constants. _UNKNOWN stands for every name outside this
         * list.
         */
        public enum Values {
            ENABLED,
            DISABLED,
            /**
             * This value represents a legal value of its enumeration that is introduced in a future version 
             * of the enumeration. Clients MAY see this value if they are using a version of the 
             * API that is older than the server version. 
             */
            _UNKNOWN,
        }


        /**
         * Static fields initialize in textual order, so the constants must stay above this array
         * or it would hold nulls. _UNKNOWN is left out, so values() never returns it.
         */
        private static final Status[] $VALUES = new Status[] {
                ENABLED,
                DISABLED,
        };

        /**
         * Must stay below $VALUES for the same reason. A constant missing from $VALUES would not
         * be found here, and valueOf would hand out a new object for its name.
         */
        private static final Map<String, Status> $NAME_TO_VALUE_MAP = ApiEnumeration.buildNameMap($VALUES);

        /**
         * Constructor used for unknown value that the current client library does not know about.
         */
        private Status() {
            // Takes the name "_UNKNOWN", which getEnumValue maps to Values._UNKNOWN.
            super(Values._UNKNOWN.name());
        }

        /**
         * @param _unresolved name identifying the unresolved value in the current context
         */
        private Status(String _unresolved) {
            super(_unresolved);
        }

        /**
         * Returns a copy so callers cannot reorder or replace the shared constants.
         */
        public static  Status[] values() {
            return $VALUES.clone();
        }

        /**
         * Known names return the shared constant, so == works for them. Any other name yields a
         * new object on every call: calling valueOf("PAUSED") twice gives two distinct instances,
         * each with name() "PAUSED". Null is rejected outright.
         */
        public static Status valueOf(String name) {
            if (name == null) throw new NullPointerException();
            Status predefined = $NAME_TO_VALUE_MAP.get(name);
            if (predefined != null) {
                return predefined;
            }
            
                return new Status (name);    
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isUnknown() {
            // True for any name that Values does not list, including a literal "_UNKNOWN".
            return getEnumValue() == Values._UNKNOWN;
        }

        /**
         * Returns the {@link Values} value corresponding to this value.
         *
         * @return Instance of Values.
         * If this instance represents a value that is not known to the current client library, 
         * then the value {@link Values#_UNKNOWN} is returned.
         */
        public Values getEnumValue() {
            // Values.valueOf throws IllegalArgumentException for names it lacks. That becomes
            // _UNKNOWN, while name() keeps the received text.
            try {
                return Values.valueOf(name());
            } catch (IllegalArgumentException e) {
                return Values._UNKNOWN;
            }
        }

        /**
         * After deserialization, known names get the shared constant back so identity checks keep
         * working. Unknown names come back as a fresh instance carrying the same name.
         */
        private Object readResolve() {
            return valueOf(name());
        }

    }

    /**
     * Open enumeration with the same rules as Status: unknown names are kept, not rejected.
     */
    public final static class State extends ApiEnumeration<State> {

        
        /**
         * Names must match Values entries exactly.
         */
        public static final State STOPPED = new State ("STOPPED");
        
        public static final State RUNNING = new State ("RUNNING");


        private final static long serialVersionUID = 1L;
        public enum Values {
            STOPPED,
            RUNNING,
            /**
             * This value represents a legal value of its enumeration that is introduced in a future version 
             * of the enumeration. Clients MAY see this value if they are using a version of the 
             * API that is older than the server version. 
             */
            _UNKNOWN,
        }


        /**
         * The constants must be declared above this array. _UNKNOWN is not in it.
         */
        private static final State[] $VALUES = new State[] {
                STOPPED,
                RUNNING,
        };

        /**
         * Depends on $VALUES already being set, so it must follow it.
         */
        private static final Map<String, State> $NAME_TO_VALUE_MAP = ApiEnumeration.buildNameMap($VALUES);

        /**
         * Constructor used for unknown value that the current client library does not know about.
         */
        private State() {
            super(Values._UNKNOWN.name());
        }

        /**
         * @param _unresolved name identifying the unresolved value in the current context
         */
        private State(String _unresolved) {
            super(_unresolved);
        }

        public static  State[] values() {
            return $VALUES.clone();
        }

        /**
         * Null throws. Known names give the shared constant, and other names give a new instance
         * per call.
         */
        public static State valueOf(String name) {
            if (name == null) throw new NullPointerException();
            State predefined = $NAME_TO_VALUE_MAP.get(name);
            if (predefined != null) {
                return predefined;
            }
            
                return new State (name);    
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isUnknown() {
            return getEnumValue() == Values._UNKNOWN;
        }

        /**
         * Returns the {@link Values} value corresponding to this value.
         *
         * @return Instance of Values.
         * If this instance represents a value that is not known to the current client library, 
         * then the value {@link Values#_UNKNOWN} is returned.
         */
        public Values getEnumValue() {
            // A name outside Values maps to _UNKNOWN instead of propagating the exception.
            try {
                return Values.valueOf(name());
            } catch (IllegalArgumentException e) {
                return Values._UNKNOWN;
            }
        }

        /**
         * Restores shared identity for known values after deserialization.
         */
        private Object readResolve() {
            return valueOf(name());
        }

    }

    /**
     * Service summary with name, binary path, status and state. Besides these declared fields, it
     * can carry extra fields received on the wire in __dynamicStructureFields.
     */
    public final static class Summary implements Serializable, StaticStructure {
        
        private final static long serialVersionUID = 1L;

        private java.lang.String name;
        private java.lang.String pathToBinary;
        private com.vmware.appliance.observability.ServicesTypes.Status status;
        private com.vmware.appliance.observability.ServicesTypes.State state;
        /**
         * Null unless dynamic fields were set or the object wraps a StructValue. When set, its
         * name also becomes the canonical name.
         */
        protected StructValue __dynamicStructureFields;

        public Summary() {
        }

        /**
         * Keeps the given StructValue as the dynamic part only. The typed fields are not filled
         * from it and stay null until set.
         */
        protected Summary(StructValue __dynamicStructureFields) {
            this.__dynamicStructureFields = __dynamicStructureFields;

        }

        public java.lang.String getName() {
            return this.name;
        }

        public void setName(java.lang.String name) {
            this.name = name;
        }

        public java.lang.String getPathToBinary() {
            return this.pathToBinary;
        }

        public void setPathToBinary(java.lang.String pathToBinary) {
            this.pathToBinary = pathToBinary;
        }

        public com.vmware.appliance.observability.ServicesTypes.Status getStatus() {
            return this.status;
        }

        public void setStatus(com.vmware.appliance.observability.ServicesTypes.Status status) {
            this.status = status;
        }

        public com.vmware.appliance.observability.ServicesTypes.State getState() {
            return this.state;
        }

        public void setState(com.vmware.appliance.observability.ServicesTypes.State state) {
            this.state = state;
        }


        public StructType _getType() {
            return ServicesDefinitions.summary;
        }

        /**
         * To be used by the VAPI runtime.
         *
         * @return StructValue instance representing this value
         */
        public StructValue _getDataValue() {
            // Copies so that building the data value never changes the stored dynamic fields.
            StructValue dataValue;
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            // Runs after the copy, so the typed fields overwrite any same-named entry in the
            // dynamic part.
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * Updates the {@link StructValue} representation of this value. This method is called by
         * the {@link #_getDataValue()} method to obtain the data value object. If the current value
         * contains dynamic fields, then those would be copied first in {@link #_getDataValue()} and 
         * then this method would be called.
         * 
         * This method is replaced in derived classes that have static fields.
         * 
         * @param dataValue StructValue instance to update to.
         */
        protected void _updateDataValue(StructValue dataValue) {
            // Keys here are wire names and must match those declared in __initStructType, since
            // getField looks each one up by that name.
            dataValue.setField(
                "name", BindingsUtil.toDataValue(name, _getType().getField("name")));
            dataValue.setField(
                "path_to_binary", BindingsUtil.toDataValue(pathToBinary, _getType().getField("path_to_binary")));
            dataValue.setField(
                "status", BindingsUtil.toDataValue(status, _getType().getField("status")));
            dataValue.setField(
                "state", BindingsUtil.toDataValue(state, _getType().getField("state")));
            
        }

        /**
         * Validates a freshly built data value, dynamic fields included.
         */
        public void _validate() {
            _getType().validate(_getDataValue());
        }

        /**
         * Equality and hash code both go through BindingsUtil so they stay consistent with each
         * other; change neither alone.
         */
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

        public boolean _hasTypeNameOf(Class<? extends Structure> structClass) {
            // Builds a full data value on each call.
            return BindingsUtil.hasTypeNameOf(this._getDataValue(), structClass);
        }

        public <T extends Structure> T _convertTo(Class<T> structClass) {
            return BindingsUtil.<T>convertTo(this, structClass);
        }

        /**
         * Rejects names of declared fields, so a dynamic value cannot shadow them. The container
         * is created on first use.
         */
        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure contains static field with name "
                        + fieldName);
            }

            if (__dynamicStructureFields == null) {
                this.__dynamicStructureFields = createEmptyStructValue();
            }

            this.__dynamicStructureFields.setField(fieldName, fieldValue);
        }

        public DataValue _getDynamicField(String fieldName) {
            // Throws instead of returning null when the field is absent or no dynamic fields
            // exist.
            if (__dynamicStructureFields == null ||
                    !this.__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure doesn\'t contain dynamic field with name "
                        + fieldName);
            }
            return __dynamicStructureFields.getField(fieldName);
        }

        public Set<String> _getDynamicFieldNames() {
            // Returns an empty set, not null, when no dynamic fields exist.
            if (__dynamicStructureFields == null) {
                return Collections.<String>emptySet();
            }
            return this.__dynamicStructureFields.getFieldNames();
        }

        /**
         * @return {@link StructType} representing this structure.
         */
        public static StructType _getClassType() {
            return ServicesDefinitions.summary;
        }

        /**
         * To be used by the VAPI runtime and underlying framework
         *
         * @return canonical name of this structure
         */
        public String _getCanonicalName() {
            // A wrapped StructValue supplies its own name, which can differ from the summary
            // type's name.
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ServicesDefinitions.summary.getName();
            }
        }

        /**
        * Returns fully qualified canonical type name for this structure
        * (for example com.example.SampleStructure)
        *
        * @return fully qualified structure type name
        */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        /**
        * Creates new empty StructValue instance 
        * with name that is canonical structure identifier.
        *
        * @return newly created empty StructValue instance.
        */
        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * Creates new instance of typed class corresponding to given StructValue
         *
         * <p>
         * Can be used for fallback mechanism in auto-generated Bindings in order to extend
         * functionality
         * </p>
         *
         * @param structValue
         * @return instance 
         */
        public static Summary _newInstance(StructValue structValue) {
            // Stores the given value as is; see the protected constructor.
            return new Summary(structValue);
        }

        /**
         * Creates new instance of typed class corresponding to given StructValue
         *
         * <p>
         * Can be used for fallback mechanism in auto-generated Bindings in order to extend
         * functionality
         * </p>
         *
         * @param structValue
         * @return instance 
         */
        public static Summary _newInstance2(StructValue structValue) {
            // Same effect as _newInstance.
            return new Summary(structValue);
        }

        /**
         * Takes all four fields up front and passes them through unchecked. Each build() returns a
         * new Summary.
         */
        public static final class Builder {
            private java.lang.String name;
            private java.lang.String pathToBinary;
            private com.vmware.appliance.observability.ServicesTypes.Status status;
            private com.vmware.appliance.observability.ServicesTypes.State state;
            public Builder(java.lang.String name, java.lang.String pathToBinary, com.vmware.appliance.observability.ServicesTypes.Status status, com.vmware.appliance.observability.ServicesTypes.State state) {
                this.name = name;
                this.pathToBinary = pathToBinary;
                this.status = status;
                this.state = state;
            }

            public Summary build() {
                Summary __result = new Summary();
                __result.setName(name);
                __result.setPathToBinary(pathToBinary);
                __result.setStatus(status);
                __result.setState(state);
                return __result;
            }
        }

        static StructType __initStructType() {
            StructType.FieldNameDetails __fieldNameDetails = null;
            List<ConstraintValidator> __validators = null;
            // LinkedHashMap keeps fields in declaration order. The details map is keyed by wire
            // name; for example, "path_to_binary" maps to property pathToBinary and its getter and
            // setter names. Renaming an accessor means updating these strings.
            Map<String, Type> __fields = new LinkedHashMap<>();
            Map<String, StructType.FieldNameDetails> __fieldNameDetailsMap = new HashMap<>();
            
            // The name field is an identifier of the RESOURCE_TYPE literal, spelled out again
            // here.
            __fields.put("name", new IdType(
                    "com.vmware.appliance.observability.service"));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "name", "name", "getName", "setName");
            // Stored before __fieldNameDetails is reassigned for the next field.
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            __fields.put("path_to_binary", new StringType());
            __fieldNameDetails = new StructType.FieldNameDetails(
                "path_to_binary", "pathToBinary", "getPathToBinary", "setPathToBinary");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            // Binds the wire enum type to Status, so values of this field convert through Status.
            __fields.put("status", new EnumType(
                    "com.vmware.appliance.observability.services.status", com.vmware.appliance.observability.ServicesTypes.Status.class));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "status", "status", "getStatus", "setStatus");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            __fields.put("state", new EnumType(
                    "com.vmware.appliance.observability.services.state", com.vmware.appliance.observability.ServicesTypes.State.class));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "state", "state", "getState", "setState");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            
            // Wire name of this struct, distinct from the Java class name.
            return new StructType(
                    "com.vmware.appliance.observability.services.summary", 
                    __fields, Summary.class,
                    __validators, false, null, __fieldNameDetailsMap, null, null);
        }
    }

    /**
     * Like Summary but without the name field. The same rules apply for dynamic fields and wrapped
     * values.
     */
    public final static class Info implements Serializable, StaticStructure {
        
        private final static long serialVersionUID = 1L;

        private java.lang.String pathToBinary;
        private com.vmware.appliance.observability.ServicesTypes.Status status;
        private com.vmware.appliance.observability.ServicesTypes.State state;
        protected StructValue __dynamicStructureFields;

        public Info() {
        }

        /**
         * Stores the StructValue only; the typed fields stay null until set.
         */
        protected Info(StructValue __dynamicStructureFields) {
            this.__dynamicStructureFields = __dynamicStructureFields;

        }

        public java.lang.String getPathToBinary() {
            return this.pathToBinary;
        }

        public void setPathToBinary(java.lang.String pathToBinary) {
            this.pathToBinary = pathToBinary;
        }

        public com.vmware.appliance.observability.ServicesTypes.Status getStatus() {
            return this.status;
        }

        public void setStatus(com.vmware.appliance.observability.ServicesTypes.Status status) {
            this.status = status;
        }

        public com.vmware.appliance.observability.ServicesTypes.State getState() {
            return this.state;
        }

        public void setState(com.vmware.appliance.observability.ServicesTypes.State state) {
            this.state = state;
        }


        public StructType _getType() {
            return ServicesDefinitions.info;
        }

        /**
         * To be used by the VAPI runtime.
         *
         * @return StructValue instance representing this value
         */
        public StructValue _getDataValue() {
            StructValue dataValue;
            if (__dynamicStructureFields != null) {
                // Copies first so the stored dynamic fields are left unchanged.
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            // Typed fields are written last and win over same-named dynamic entries.
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * Updates the {@link StructValue} representation of this value. This method is called by
         * the {@link #_getDataValue()} method to obtain the data value object. If the current value
         * contains dynamic fields, then those would be copied first in {@link #_getDataValue()} and 
         * then this method would be called.
         * 
         * This method is replaced in derived classes that have static fields.
         * 
         * @param dataValue StructValue instance to update to.
         */
        protected void _updateDataValue(StructValue dataValue) {
            // Three wire names with no name entry, matching __initStructType.
            dataValue.setField(
                "path_to_binary", BindingsUtil.toDataValue(pathToBinary, _getType().getField("path_to_binary")));
            dataValue.setField(
                "status", BindingsUtil.toDataValue(status, _getType().getField("status")));
            dataValue.setField(
                "state", BindingsUtil.toDataValue(state, _getType().getField("state")));
            
        }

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

        public boolean _hasTypeNameOf(Class<? extends Structure> structClass) {
            return BindingsUtil.hasTypeNameOf(this._getDataValue(), structClass);
        }

        public <T extends Structure> T _convertTo(Class<T> structClass) {
            return BindingsUtil.<T>convertTo(this, structClass);
        }

        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            // Declared field names cannot be used as dynamic names.
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure contains static field with name "
                        + fieldName);
            }

            if (__dynamicStructureFields == null) {
                this.__dynamicStructureFields = createEmptyStructValue();
            }

            this.__dynamicStructureFields.setField(fieldName, fieldValue);
        }

        public DataValue _getDynamicField(String fieldName) {
            // A missing dynamic field throws rather than returning null.
            if (__dynamicStructureFields == null ||
                    !this.__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure doesn\'t contain dynamic field with name "
                        + fieldName);
            }
            return __dynamicStructureFields.getField(fieldName);
        }

        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.<String>emptySet();
            }
            return this.__dynamicStructureFields.getFieldNames();
        }

        /**
         * @return {@link StructType} representing this structure.
         */
        public static StructType _getClassType() {
            return ServicesDefinitions.info;
        }

        /**
         * To be used by the VAPI runtime and underlying framework
         *
         * @return canonical name of this structure
         */
        public String _getCanonicalName() {
            // Wrapped values keep their own name here.
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ServicesDefinitions.info.getName();
            }
        }

        /**
        * Returns fully qualified canonical type name for this structure
        * (for example com.example.SampleStructure)
        *
        * @return fully qualified structure type name
        */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        /**
        * Creates new empty StructValue instance 
        * with name that is canonical structure identifier.
        *
        * @return newly created empty StructValue instance.
        */
        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * Creates new instance of typed class corresponding to given StructValue
         *
         * <p>
         * Can be used for fallback mechanism in auto-generated Bindings in order to extend
         * functionality
         * </p>
         *
         * @param structValue
         * @return instance 
         */
        public static Info _newInstance(StructValue structValue) {
            // Stores the given value as is; see the protected constructor.
            return new Info(structValue);
        }

        /**
         * Creates new instance of typed class corresponding to given StructValue
         *
         * <p>
         * Can be used for fallback mechanism in auto-generated Bindings in order to extend
         * functionality
         * </p>
         *
         * @param structValue
         * @return instance 
         */
        public static Info _newInstance2(StructValue structValue) {
            return new Info(structValue);
        }

        /**
         * Takes all three fields up front. Each build() returns a new Info.
         */
        public static final class Builder {
            private java.lang.String pathToBinary;
            private com.vmware.appliance.observability.ServicesTypes.Status status;
            private com.vmware.appliance.observability.ServicesTypes.State state;
            public Builder(java.lang.String pathToBinary, com.vmware.appliance.observability.ServicesTypes.Status status, com.vmware.appliance.observability.ServicesTypes.State state) {
                this.pathToBinary = pathToBinary;
                this.status = status;
                this.state = state;
            }

            public Info build() {
                Info __result = new Info();
                __result.setPathToBinary(pathToBinary);
                __result.setStatus(status);
                __result.setState(state);
                return __result;
            }
        }

        static StructType __initStructType() {
            StructType.FieldNameDetails __fieldNameDetails = null;
            List<ConstraintValidator> __validators = null;
            // Field order follows insertion, and the details map links each wire name to its Java
            // accessors.
            Map<String, Type> __fields = new LinkedHashMap<>();
            Map<String, StructType.FieldNameDetails> __fieldNameDetailsMap = new HashMap<>();
            
            __fields.put("path_to_binary", new StringType());
            __fieldNameDetails = new StructType.FieldNameDetails(
                "path_to_binary", "pathToBinary", "getPathToBinary", "setPathToBinary");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            __fields.put("status", new EnumType(
                    "com.vmware.appliance.observability.services.status", com.vmware.appliance.observability.ServicesTypes.Status.class));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "status", "status", "getStatus", "setStatus");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            __fields.put("state", new EnumType(
                    "com.vmware.appliance.observability.services.state", com.vmware.appliance.observability.ServicesTypes.State.class));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "state", "state", "getState", "setState");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            
            // Wire name of this struct.
            return new StructType(
                    "com.vmware.appliance.observability.services.info", 
                    __fields, Info.class,
                    __validators, false, null, __fieldNameDetailsMap, null, null);
        }
    }

    /**
     * Spec with name, binary path and status. Unlike Summary, it has no state field.
     */
    public final static class CreateSpec implements Serializable, StaticStructure {
        
        private final static long serialVersionUID = 1L;

        private java.lang.String name;
        private java.lang.String pathToBinary;
        private com.vmware.appliance.observability.ServicesTypes.Status status;
        protected StructValue __dynamicStructureFields;

        public CreateSpec() {
        }

        /**
         * Stores the StructValue only; the typed fields stay null until set.
         */
        protected CreateSpec(StructValue __dynamicStructureFields) {
            this.__dynamicStructureFields = __dynamicStructureFields;

        }

        public java.lang.String getName() {
            return this.name;
        }

        public void setName(java.lang.String name) {
            this.name = name;
        }

        public java.lang.String getPathToBinary() {
            return this.pathToBinary;
        }

        public void setPathToBinary(java.lang.String pathToBinary) {
            this.pathToBinary = pathToBinary;
        }

        public com.vmware.appliance.observability.ServicesTypes.Status getStatus() {
            return this.status;
        }

        public void setStatus(com.vmware.appliance.observability.ServicesTypes.Status status) {
            this.status = status;
        }


        public StructType _getType() {
            return ServicesDefinitions.createSpec;
        }

        /**
         * To be used by the VAPI runtime.
         *
         * @return StructValue instance representing this value
         */
        public StructValue _getDataValue() {
            StructValue dataValue;
            // Copies so that building the data value leaves the stored dynamic fields unchanged.
            if (__dynamicStructureFields != null) {
                dataValue = __dynamicStructureFields.copy();
            } else {
                dataValue = createEmptyStructValue();
            }
            // Typed fields overwrite dynamic entries with the same name.
            _updateDataValue(dataValue);
            return dataValue;
        }

        /**
         * Updates the {@link StructValue} representation of this value. This method is called by
         * the {@link #_getDataValue()} method to obtain the data value object. If the current value
         * contains dynamic fields, then those would be copied first in {@link #_getDataValue()} and 
         * then this method would be called.
         * 
         * This method is replaced in derived classes that have static fields.
         * 
         * @param dataValue StructValue instance to update to.
         */
        protected void _updateDataValue(StructValue dataValue) {
            // Wire names must match those declared in __initStructType.
            dataValue.setField(
                "name", BindingsUtil.toDataValue(name, _getType().getField("name")));
            dataValue.setField(
                "path_to_binary", BindingsUtil.toDataValue(pathToBinary, _getType().getField("path_to_binary")));
            dataValue.setField(
                "status", BindingsUtil.toDataValue(status, _getType().getField("status")));
            
        }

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

        public boolean _hasTypeNameOf(Class<? extends Structure> structClass) {
            return BindingsUtil.hasTypeNameOf(this._getDataValue(), structClass);
        }

        public <T extends Structure> T _convertTo(Class<T> structClass) {
            return BindingsUtil.<T>convertTo(this, structClass);
        }

        public void _setDynamicField(String fieldName, DataValue fieldValue) {
            // Rejects declared names, then creates the dynamic container on first use.
            if (_getType().getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure contains static field with name "
                        + fieldName);
            }

            if (__dynamicStructureFields == null) {
                this.__dynamicStructureFields = createEmptyStructValue();
            }

            this.__dynamicStructureFields.setField(fieldName, fieldValue);
        }

        public DataValue _getDynamicField(String fieldName) {
            if (__dynamicStructureFields == null ||
                    !this.__dynamicStructureFields.getFieldNames().contains(fieldName)) {
                throw new BindingsException("The structure doesn\'t contain dynamic field with name "
                        + fieldName);
            }
            return __dynamicStructureFields.getField(fieldName);
        }

        public Set<String> _getDynamicFieldNames() {
            if (__dynamicStructureFields == null) {
                return Collections.<String>emptySet();
            }
            return this.__dynamicStructureFields.getFieldNames();
        }

        /**
         * @return {@link StructType} representing this structure.
         */
        public static StructType _getClassType() {
            return ServicesDefinitions.createSpec;
        }

        /**
         * To be used by the VAPI runtime and underlying framework
         *
         * @return canonical name of this structure
         */
        public String _getCanonicalName() {
            // Wrapped values report their own name.
            if (__dynamicStructureFields != null) {
                return __dynamicStructureFields.getName();
            } else {
                return ServicesDefinitions.createSpec.getName();
            }
        }

        /**
        * Returns fully qualified canonical type name for this structure
        * (for example com.example.SampleStructure)
        *
        * @return fully qualified structure type name
        */
        public static String _getCanonicalTypeName() {
            return _getClassType().getName();
        }

        /**
        * Creates new empty StructValue instance 
        * with name that is canonical structure identifier.
        *
        * @return newly created empty StructValue instance.
        */
        private static StructValue createEmptyStructValue() {
            return new StructValue(_getCanonicalTypeName());
        }

        /**
         * Creates new instance of typed class corresponding to given StructValue
         *
         * <p>
         * Can be used for fallback mechanism in auto-generated Bindings in order to extend
         * functionality
         * </p>
         *
         * @param structValue
         * @return instance 
         */
        public static CreateSpec _newInstance(StructValue structValue) {
            return new CreateSpec(structValue);
        }

        /**
         * Creates new instance of typed class corresponding to given StructValue
         *
         * <p>
         * Can be used for fallback mechanism in auto-generated Bindings in order to extend
         * functionality
         * </p>
         *
         * @param structValue
         * @return instance 
         */
        public static CreateSpec _newInstance2(StructValue structValue) {
            return new CreateSpec(structValue);
        }

        /**
         * Takes all three fields up front. Each build() returns a new CreateSpec.
         */
        public static final class Builder {
            private java.lang.String name;
            private java.lang.String pathToBinary;
            private com.vmware.appliance.observability.ServicesTypes.Status status;
            public Builder(java.lang.String name, java.lang.String pathToBinary, com.vmware.appliance.observability.ServicesTypes.Status status) {
                this.name = name;
                this.pathToBinary = pathToBinary;
                this.status = status;
            }

            public CreateSpec build() {
                CreateSpec __result = new CreateSpec();
                __result.setName(name);
                __result.setPathToBinary(pathToBinary);
                __result.setStatus(status);
                return __result;
            }
        }

        static StructType __initStructType() {
            StructType.FieldNameDetails __fieldNameDetails = null;
            List<ConstraintValidator> __validators = null;
            Map<String, Type> __fields = new LinkedHashMap<>();
            Map<String, StructType.FieldNameDetails> __fieldNameDetailsMap = new HashMap<>();
            
            // Same identifier type as Summary's name field.
            __fields.put("name", new IdType(
                    "com.vmware.appliance.observability.service"));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "name", "name", "getName", "setName");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            __fields.put("path_to_binary", new StringType());
            __fieldNameDetails = new StructType.FieldNameDetails(
                "path_to_binary", "pathToBinary", "getPathToBinary", "setPathToBinary");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            __fields.put("status", new EnumType(
                    "com.vmware.appliance.observability.services.status", com.vmware.appliance.observability.ServicesTypes.Status.class));
            __fieldNameDetails = new StructType.FieldNameDetails(
                "status", "status", "getStatus", "setStatus");
            __fieldNameDetailsMap.put(__fieldNameDetails.getCanonicalName(),__fieldNameDetails);
            
            
            // Wire name of this struct.
            return new StructType(
                    "com.vmware.appliance.observability.services.create_spec", 
                    __fields, CreateSpec.class,
                    __validators, false, null, __fieldNameDetailsMap, null, null);
        }
    }

}
