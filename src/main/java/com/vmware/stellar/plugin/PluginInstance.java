/*
 * Holds the configuration of one plugin and turns it into a live object through reflection.
 * loadPluginClass resolves the class from a class name or, for script plugins, from the plugin
 * type, then caches its lifecycle methods and the configured pre-start methods.
 * getPluginClassObject creates the instance lazily and caches it. registerPlugin,
 * unRegisterPlugin, updatePublishConsumeTopics and invokePreStartMethods all call into that cached
 * object, so it must be created before them. clear drops every loaded piece so the instance can be
 * configured and loaded again.
 */
package com.vmware.stellar.plugin;

import com.google.gson.JsonArray;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.MessageConstants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginInstance {
    private String msPluginName;
    private String msPluginClassName;
    private String msScriptPath;
    private String msFingerPrint;
    private String msSingletonApiMethod;
    /**
     * Raw sets of topic strings; the public getters return them as HashSet<String>.
     */
    private HashSet mhsListenToTopics;
    private HashSet mhsPublishToTopics;
    private Integer mintIntervalSec;
    private Integer mintExecutionLength;
    private Integer mintIterationsCount;
    /**
     * Set by loadPluginClass and kept until clear; a non-null value is what makes loadPluginClass
     * return early.
     */
    private Class moPluginClass;
    /**
     * Cached plugin object; stays null until getPluginClassObject succeeds.
     */
    private Object moPluginClassObject;
    /**
     * Indexed by EnumPluginMethods.getPosition(); a slot stays null when the class has no matching
     * public method.
     */
    private Method maPluginMethods[];
    private JsonArray mhsThresholdData;
    /**
     * Configured pre-start calls: a JSON array whose items are arrays of the form [methodName,
     * param...].
     */
    private JsonArray moPreStartMethodsArray;
    private Enums.EnumPluginTypes mePluginType = null;
    /**
     * Resolved pre-start methods in configured order, each mapped to its String arguments or to
     * null.
     */
    private Map<Method, String[]> moPreStartMethodsMap;
    private static Log mLogger = LogFactory.getLog(PluginInstance.class);


    protected PluginInstance() {
        msPluginName = null;
        msFingerPrint = null;
        msScriptPath = null;
        msPluginClassName = null;
        msSingletonApiMethod = null;
        mintIntervalSec = 0;
        mintExecutionLength = 0;
        mintIterationsCount = 0;
        moPluginClassObject = null;
        moPreStartMethodsArray = null;
        moPreStartMethodsMap = null;
        mhsListenToTopics = null;
        mhsPublishToTopics = null;
        mhsThresholdData = null;
    }

    public String getPluginName() {
        return msPluginName;
    }

    protected void setPluginName(String pluginName) {
        this.msPluginName = pluginName;
    }

    protected String getPluginClassName() {
        return msPluginClassName;
    }

    protected void setPluginClassName(String pluginClassName) {
        msPluginClassName = pluginClassName;
    }

    protected String getPluginScriptPath() {
        return msScriptPath;
    }

    protected void setPluginScriptPath(String pluginScriptPath) {
        msScriptPath = pluginScriptPath;
    }

    public Enums.EnumPluginTypes getPluginType() {
        return mePluginType;
    }

    protected void setPluginType(Enums.EnumPluginTypes pluginType) {
        mePluginType = pluginType;
    }

    protected String getFingerPrint() {
        return msFingerPrint;
    }

    protected void setFingerPrint(String fingerPrint) {
        msFingerPrint = fingerPrint;
    }

    protected void setSingletonApiMethod(String methodName) {
        msSingletonApiMethod = methodName;
    }

    protected String getSingletonApiMethod() {
        return msSingletonApiMethod;
    }

    public HashSet<String> getListenToTopics() {
        return mhsListenToTopics;
    }

    protected void setListenToTopics(HashSet listenToTopics) {
        this.mhsListenToTopics = listenToTopics;
    }

    public HashSet<String> getPublishToTopics() {
        return mhsPublishToTopics;
    }

    protected void setPublishToTopics(HashSet publishToTopics) {
        this.mhsPublishToTopics = publishToTopics;
    }

    public Integer getIntervalSec() {
        return mintIntervalSec;
    }

    protected void setIntervalSec(Integer intervalSec) {
        this.mintIntervalSec = intervalSec;
    }

    public Integer getExecutionLength() {
        return mintExecutionLength;
    }

    protected void setExecutionLength(Integer executionLength) {
        this.mintExecutionLength = executionLength;
    }

    public Integer getIterationsCount() {
        return mintIterationsCount;
    }

    protected void setIterationsCount(Integer iterationsCount) {
        this.mintIterationsCount = iterationsCount;
    }

    public JsonArray getThresholdDataArray() {
        return mhsThresholdData;
    }

    protected void setThresholdDataArray(JsonArray data) {
        this.mhsThresholdData = data;
    }

    protected JsonArray getPreStartMethodsArray() {
        return moPreStartMethodsArray;
    }

    protected void setPreStartMethodsArray(JsonArray preStartArray) {
        this.moPreStartMethodsArray = preStartArray;
    }

    public Method getMethod(Enums.EnumPluginMethods eMethodIndex) {
        // Needs loadPluginClass to have run, because the array is null before that and after
        // clear; a method the class lacks comes back as null.
        return maPluginMethods[eMethodIndex.getPosition()];
    }

    public Method getMethod(String methodName, Class<?>... paramTypes) throws NoSuchMethodException {
        return moPluginClass.getMethod(methodName, paramTypes);
    }

    public Object getPluginClassObject() throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Returns the cached object when there is one, and null when no class is loaded.
        if (moPluginClassObject == null && moPluginClass != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format(MessageConstants.gsInstantiatingPlugin, moPluginClass.getName()));
            }

            if (msSingletonApiMethod != null) {
                mLogger.info(String.format(MessageConstants.gsSingletonClass, msPluginName, msSingletonApiMethod));
                // The singleton method is looked up with no parameters and invoked with a null
                // target, so it must be a static factory; its result skips the script setup below.
                moPluginClassObject = this.getMethod(msSingletonApiMethod).invoke(null);
                return moPluginClassObject;
            }

            // Plain classes need an accessible no-argument constructor.
            moPluginClassObject = moPluginClass.newInstance();

            if (msScriptPath != null) {
                try {
                    Method setScript = moPluginClass.getMethod("setScript", new Class[]{String.class});
                    setScript.invoke(moPluginClassObject, msScriptPath);
                    // Threshold plugins get only the script path; other script plugins also get
                    // their plugin name as source.
                    if (getPluginType() != Enums.EnumPluginTypes.threshold) {
                        Method setSource = moPluginClass.getMethod("setSource", new Class[]{String.class});
                        setSource.invoke(moPluginClassObject, msPluginName);
                    }
                } catch (Exception e) {
                    // A failed script setup discards the new object, so this call returns null and
                    // the next call tries to create it again.
                    moPluginClassObject = null;
                    mLogger.error(e.getMessage(), e);
                }
            }
        }

        return moPluginClassObject;
    }

    private void initializePluginMethods() {
        maPluginMethods = new Method[Enums.EnumPluginMethods.values().length];

        for (Enums.EnumPluginMethods eMethod : Enums.EnumPluginMethods.values()) {
            try {
                switch (eMethod) {
                    case register:
                    case onStart:
                    case onStop:
                    case unregister:
                    case deflate:
                    case execute:
                    case cleanup:
                        // Lifecycle methods are looked up without parameters; Class.getMethod also
                        // finds public methods inherited from the plugin base classes.
                        maPluginMethods[eMethod.getPosition()] = moPluginClass.getMethod(eMethod.name());
                        break;
                    case valueAt:
                        // valueAt matches only with five String parameters, then Object, then
                        // String.
                        maPluginMethods[eMethod.getPosition()] = moPluginClass.getMethod(eMethod.name(), new Class[]{String.class, String.class, String.class, String.class, String.class, Object.class, String.class});
                        break;
                    case setPublishTopics:
                    case setConsumeTopics:
                        maPluginMethods[eMethod.getPosition()] = moPluginClass.getMethod(eMethod.name(), new Class[]{HashSet.class});
                        break;
                }
            } catch (NoSuchMethodException e) {
                // A missing method leaves its slot null instead of failing the load.
                continue;
            }
        }
    }

    protected boolean loadPluginClass() throws ClassNotFoundException, NoSuchMethodException {
        // Once a class is loaded the call returns true at once, without rebuilding the method
        // table or the pre-start entries.
        if(moPluginClass == null) {
            if(msPluginClassName != null) {
                // An explicit class name takes precedence over a script path.
                moPluginClass = Class.forName(msPluginClassName);
            }
            else if(msScriptPath != null) {
                // Script plugins use the class listed in EnumScriptPluginClass under the plugin
                // type's name, so the type must already be set.
                moPluginClass = Class.forName(Enums.EnumScriptPluginClass.valueOf(mePluginType.name()).value());
            }

            if (moPluginClass != null) {
                initializePluginMethods();
                return initializePreStartMethods();
            }
            // Reached when neither a class name nor a script path was given.
            return false;
        }

        return true;
    }

    protected Class getMoPluginClass() {
        return moPluginClass;
    }

    protected boolean registerPlugin() {
        try {
            mLogger.info(String.format(MessageConstants.gsRegisterPlugin, msPluginClassName));
            Method register = getMethod(Enums.EnumPluginMethods.register);
            // Runs register on the cached object; exceptions other than the two caught here reach
            // the caller.
            register.invoke(moPluginClassObject);
            return true;
        } catch (InvocationTargetException e) {
            mLogger.error(String.format(MessageConstants.gsInvocationTargetException, msPluginClassName, msPluginName), e);
        } catch (IllegalAccessException e) {
            mLogger.error(String.format(MessageConstants.gsFailedToAccessClass, msPluginClassName, msPluginName), e);
        }
        return false;
    }

    protected boolean unRegisterPlugin() {
        try {
            mLogger.info(String.format(MessageConstants.gsUnRegisterPlugin, msPluginClassName));
            Method unregister = getMethod(Enums.EnumPluginMethods.unregister);
            unregister.invoke(moPluginClassObject);
            return true;
        } catch (InvocationTargetException e) {
            mLogger.error(String.format(MessageConstants.gsInvocationTargetException, msPluginClassName, msPluginName), e);
        } catch (IllegalAccessException e) {
            mLogger.error(String.format(MessageConstants.gsFailedToAccessClass, msPluginClassName, msPluginName), e);
        }
        return false;
    }

    private Map<Short, PluginInstance.MethodPair> getPreStartMethods() throws Exception {
        // Keys are the positions 0 to size-1 in the configured array.
        Map<Short, PluginInstance.MethodPair> preStartMethods = new HashMap<>(moPreStartMethodsArray.size());

        for(short methodIndex = 0; methodIndex < moPreStartMethodsArray.size(); methodIndex++) {
            JsonArray strArr = moPreStartMethodsArray.get(methodIndex).getAsJsonArray();
            String methodName = strArr.get(0).getAsString();
            String[] methodParams = null;
            // Example: ["setLimit", "10", "20"] gives the name setLimit and params {"10", "20"}.
            // ["reset"] gives null params, which later means a call with no arguments.
            short paramSize = (short) strArr.size();
            if(paramSize > 1) {
                methodParams = new String[paramSize-1];

                for (short paramIndex = 1; paramIndex < paramSize; paramIndex++) {
                    methodParams[paramIndex-1] = strArr.get(paramIndex).getAsString();
                }
            }

            PluginInstance.MethodPair methodPair = new PluginInstance.MethodPair(methodName, methodParams);
            preStartMethods.put(methodIndex, methodPair);
        }

        return preStartMethods;
    }

    private boolean initializePreStartMethods() {
        // Having no configured pre-start methods counts as success.
        if(moPreStartMethodsArray == null || moPreStartMethodsArray.size() == 0) {
            return true;
        }

        try {
            Map<Short, PluginInstance.MethodPair> preStartMethods = getPreStartMethods();
            moPreStartMethodsMap = new LinkedHashMap<>(preStartMethods.size());

            // Reading the keys in index order keeps the configured call order in the
            // LinkedHashMap. A method listed twice keeps its first position but takes the later
            // arguments.
            for(short methodIndex = 0; methodIndex < preStartMethods.size(); methodIndex++) {
                PluginInstance.MethodPair methodPair = preStartMethods.get(methodIndex);
                Class<String>[] paramTypes = null;
                String methodName = methodPair.getMethodName();
                String methodParams[] = methodPair.getMethodParams();
                if(methodParams != null) {
                    short paramsLength = (short) methodParams.length;
                    paramTypes = new Class[paramsLength];
                    // Every pre-start parameter is a String, so only methods whose parameters are
                    // all String can match.
                    Arrays.fill(paramTypes, String.class);
                }
                mLogger.info(String.format(MessageConstants.gsInitPreStart, methodName));
                Method method = getMethod(methodName, paramTypes);
                moPreStartMethodsMap.put(method, methodParams);
            }
        } catch (Exception e) {
            // Any failure, such as an empty name, a non-array item or a method the class lacks, is
            // logged and makes the load report false.
            mLogger.error(e.getMessage(), e);
            return false;
        }

        return true;
    }

    public void invokePreStartMethods() throws IllegalAccessException, InvocationTargetException {
        if(moPreStartMethodsMap != null) {
            for(Map.Entry<Method, String[]> entry : moPreStartMethodsMap.entrySet()) {
                Method m = entry.getKey();
                mLogger.info(String.format(MessageConstants.gsInvokePreStart, m.getName()));
                try {
                    // The String array becomes the argument list; null means no arguments.
                    m.invoke(moPluginClassObject, (Object[]) entry.getValue());
                }
                catch(InvocationTargetException ex) {
                    // The plugin's own exception is logged and the wrapper is rethrown, so methods
                    // later in the order do not run.
                    mLogger.error(ex.getCause().getMessage(), ex.getCause());
                    throw ex;
                }
            }
        }
        else {
            // Reached when nothing was configured, or when the map was never built or was cleared.
            mLogger.info(String.format(MessageConstants.gsNoPreStartMethods, getPluginName()));
        }
    }

    protected boolean validatePluginClassType() {
        // The walk starts at the direct superclass, so the plugin class itself is never matched.
        Class superClass = moPluginClass.getSuperclass();
        Enums.EnumPluginTypes type;

        mLogger.debug(String.format(MessageConstants.gsValidatePluginClass, mePluginType.name(), msPluginClassName));

        while (superClass != null) {
            try {
                // The lowercased simple name selects the enum constant; for example, a superclass
                // named Threshold looks up threshold. Names with no constant throw and are
                // skipped.
                type = Enums.EnumPluginTypes.valueOf(superClass.getSimpleName().toLowerCase());

                // Both the configured type and its base class's canonical name must match, so a
                // class with the same name in another package is rejected.
                if (mePluginType.equals(type) &&
                        mePluginType.getPluginClassType().getCanonicalName().equals(superClass.getCanonicalName())) {
                    mLogger.debug(String.format(MessageConstants.gsMatchedPluginClass, mePluginType.name(), msPluginClassName));
                    return true;
                }
            } catch(IllegalArgumentException iae) {
                //do nothing this may indicate a plugin that's not part of stellar
                //let's just make sure we can find Stellar rules
            }

            // Each ancestor that does not match is logged as a warning before the walk moves up.
            mLogger.warn(String.format(MessageConstants.gsInvalidPluginSuperClassType,
                    superClass.getCanonicalName(),
                    mePluginType.name(),
                    msPluginName));

            superClass = superClass.getSuperclass();
        }

        // Reached after Object, whose superclass is null.
        return false;
    }

    protected boolean updatePublishConsumeTopics() {
        try {
            Method setConsumeTopics;
            Method setPublishTopics;

            // Null sets are skipped, so the call returns true even when nothing is passed.
            if(mhsListenToTopics != null) {
                setConsumeTopics = getMethod(Enums.EnumPluginMethods.setConsumeTopics);
                setConsumeTopics.invoke(moPluginClassObject, mhsListenToTopics);
            }

            if(mhsPublishToTopics != null) {
                setPublishTopics = getMethod(Enums.EnumPluginMethods.setPublishTopics);
                setPublishTopics.invoke(moPluginClassObject, mhsPublishToTopics);
            }

            return true;
        } catch (InvocationTargetException e) {
            mLogger.error(String.format(MessageConstants.gsInvocationTargetException, msPluginClassName, msPluginName), e);
        } catch (IllegalAccessException e) {
            mLogger.error(String.format(MessageConstants.gsFailedToAccessClass, msPluginClassName, msPluginName), e);
        }
        return false;
    }

    protected void clear() {
        // Dropping the class and the method table makes the next loadPluginClass load everything
        // again.
        moPluginClassObject = null;
        moPluginClass = null;
        msPluginName = null;
        msPluginClassName = null;
        msScriptPath = null;
        msFingerPrint = null;
        msSingletonApiMethod = null;
        mePluginType = null;
        mintIntervalSec = 0;
        mintExecutionLength = 0;
        mintIterationsCount = 0;
        mhsThresholdData = null;
        mhsListenToTopics = null;
        mhsPublishToTopics = null;
        maPluginMethods = null;
        moPreStartMethodsMap = null;
        moPreStartMethodsArray = null;
    }

    private class MethodPair {
        private String msName;
        private String[] maParams;

        MethodPair(String name, String[] params) throws Exception {
            // A missing or empty method name is rejected, which aborts initializePreStartMethods.
            if(name == null || name.isEmpty()) {
                throw new Exception(MessageConstants.gsMethodNameEmptyErr);
            }
            msName = name;
            maParams = params;
        }

        public String getMethodName() {
            return this.msName;
        }

        public String[] getMethodParams() {
            return this.maParams;
        }
    }
}
