/*
 * Checks a plugin's JSON description and returns true only when every check passes, stopping at
 * the first one that fails. validatePluginData first rejects any key that is not an EnumPluginKeys
 * value. It then runs the mandatory checks, then the publish checks, then the type-dependent
 * checks, each joined with && so later checks run only if earlier ones pass. keySet is set in
 * validatePluginData and pluginType in validatePluginType, and the daemon, threshold, interval and
 * script checks read pluginType, so they must run after it. A script plugin also passes the script
 * value and the names of the plugin type's abstract methods to SubProcess for validation.
 */
package com.vmware.stellar.plugin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.stellar.common.Enums;
import com.vmware.stellar.common.Enums.EnumPluginKeys;
import com.vmware.stellar.common.Enums.EnumPluginTypes;
import com.vmware.stellar.common.Enums.EnumTrueFalse;
import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.subprocess.SubProcess;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginValidator {
	private String pluginName;
	private JsonObject pluginInfoObject;
	/**
	 * Key set of pluginInfoObject, taken in validatePluginData and read by every later check.
	 */
	private Set<String> keySet;
	/**
	 * Parsed value of the type key, set in validatePluginType before the type-dependent checks
	 * run.
	 */
	private Enums.EnumPluginTypes pluginType;
	private JsonElement typeObj; 
	private SubProcess subProcess;
	private static Log mLogger = LogFactory.getLog(PluginValidator.class);
	
    /**
     * Used only to describe the plugin kind in log messages.
     */
    private final String nonPublishStr ="non-publish";
    /**
     * Used only as the key description in the interval error message.
     */
    private final String intervalStr ="intervalSec-executionLen-iterations";
    
	/**
	 * Only stores its inputs; nothing is checked until validatePluginData is called.
	 */
	public PluginValidator(String name,JsonObject pluginInfo) {
		pluginName = name;
		pluginInfoObject = pluginInfo;
		subProcess = new SubProcess();
	}	
	
	/**
	 * Wrapper around all plugin data validation calls
	 * 
	 * @return
	 */
	public boolean validatePluginData() {
		 mLogger.info(String.format(MessageConstants.gsValidatePlugin,pluginName));
		try {
			keySet = pluginInfoObject.keySet();
			
			ArrayList<String> defaultKeyList = getEnumPluginKeyList();
			
			// An unknown key, for example "foo", fails here; an empty object passes this step and
			// then fails on the missing type key.
			if (!defaultKeyList.containsAll(keySet) ) {
				mLogger.error(String.format(MessageConstants.gsInvalidKey, pluginName));
				return false;
			}

			// Short-circuiting keeps the type-dependent checks from running when type,
			// class/script or fingerprint are wrong.
			return validateMandatoryData() && validateConditionalData();
			
		} catch(Exception e) {
			mLogger.error(e);
		}
		return false;
	}
		
	/**
	 * Validate all mandatory data present in a plugin 
	 * 
	 * @return
	 */
	private boolean validateMandatoryData () {

		if (!keySet.contains(EnumPluginKeys.TYPE.value())) {
			mLogger.error(String.format(MessageConstants.gsValueNotSet, EnumPluginKeys.TYPE.value(), pluginName));
			return false;
		}

		// Comparing the two booleans requires exactly one of class and script: both present (true
		// == true) or both absent (false == false) fails.
		if (keySet.contains(EnumPluginKeys.CLASS.value()) ==
			keySet.contains(EnumPluginKeys.SCRIPT.value())) {
			mLogger.error(String.format(MessageConstants.gsClassOrScriptNotSetCorrect, pluginName));
			return false;
		}

		if (!keySet.contains(EnumPluginKeys.FINGERPRINT.value())) {
			mLogger.error(String.format(MessageConstants.gsValueNotSet, EnumPluginKeys.FINGERPRINT.value(), pluginName));
			return false;
		}

		return true;
	}
		
	/**
	 * Validate all data required based on conditions and values set for plugin
	 * 
	 * @return
	 */
	private boolean validateConditionalData() {	
		return validatePublishData() && validatePluginType();
	}
	
	/**
	 * Validate publish data
	 * 
	 * @return
	 */
	private boolean validatePublishData() {	
		boolean isPublisher = false;
		if (keySet.contains(EnumPluginKeys.PUBLISH.value()) &&
				EnumTrueFalse.valueOf(pluginInfoObject.get(EnumPluginKeys.PUBLISH.value()).getAsString()).value()) {
			if (!keySet.contains(EnumPluginKeys.PUBLISHTOTOPICS.value())) {
				mLogger.error(String.format(MessageConstants.gsValueNotSet, EnumPluginKeys.PUBLISHTOTOPICS, pluginName));
				return false;
			}
			isPublisher = true;
		} 

		// Topics to publish to are allowed only when publish is present and true.
		if (!isPublisher && keySet.contains(EnumPluginKeys.PUBLISHTOTOPICS.value())) {
			mLogger.error(String.format(MessageConstants.gsValueSetForInvalidType, EnumPluginKeys.PUBLISHTOTOPICS, nonPublishStr, pluginName));
			return false;
		}
		
		return true;
	}
	
	/**
	 * Validate data dependent of plugin type
	 * 
	 * @return
	 */
	private boolean validatePluginType() {	
		typeObj = pluginInfoObject.get(EnumPluginKeys.TYPE.value());
		if (typeObj == null) {
			mLogger.error(String.format(MessageConstants.gsValueNotSet, EnumPluginKeys.TYPE.value(), pluginName));
			return false;
		}
		
		try {
			// valueOf needs an exact, case-sensitive constant name, for example "periodic" for
			// EnumPluginTypes.periodic.
			pluginType = EnumPluginTypes.valueOf(typeObj.getAsString());
		} catch (IllegalArgumentException iae) {
			mLogger.error(String.format(MessageConstants.gsInvalidType, typeObj.getAsString()), iae);
			return false;
		}

		// Each check below reads pluginType, which is set just above.
		return validateDaemonData() &&
				validateThresholdData() &&
				validateIntervalData() &&
				validateScriptData();			
	}

	/**
	 * Only daemon plugins may set listentotopics
	 * 
	 * @return
	 */
	private boolean validateDaemonData () {

		// Topics to listen to are accepted only on daemon plugins.
		if(keySet.contains(EnumPluginKeys.LISTENTOTOPICS.value())) {
			if (! pluginType.equals(EnumPluginTypes.daemon)) {
				mLogger.error(String.format(MessageConstants.gsValueSetForInvalidType, EnumPluginKeys.LISTENTOTOPICS, EnumPluginTypes.daemon.name(), pluginName));
				return false;
			}
		}
		return true;
	}

	/**
	 * Validate plugin requiring thresholddata 
	 * 
	 * @return
	 */
	private boolean validateThresholdData () {

		// A threshold plugin needs a non-empty thresholddata array; a non-array value throws and
		// is caught in validatePluginData.
		if(pluginType.equals(EnumPluginTypes.threshold)) {
			if(!keySet.contains(EnumPluginKeys.THRESHOLDDATA.value())) {
				mLogger.error(String.format(MessageConstants.gsThresholdTypeFieldsNotSet, EnumPluginKeys.THRESHOLDDATA.value(), pluginName));
				return false;
			}

			// Check for required fields in thresholddata
			JsonArray services = pluginInfoObject.getAsJsonArray(EnumPluginKeys.THRESHOLDDATA.value());
			
			// Empty value for thresholddata  
			if(services == null || services.size() == 0) {
				mLogger.error(String.format(MessageConstants.gsEmptyThresholdData, pluginName));
				return false;
			}
			
			for (JsonElement service : services) {
				boolean valid = false;
				// Each array element must be a JSON object; any other element throws here.
				JsonObject obj = service.getAsJsonObject();
				// The seven required field names match the parameters of Threshold.valueAt, and
				// the first element missing any of them ends validation.
				valid = obj.has("source") && obj.has("topic") && obj.has("pathToKey") && obj.has("valueType") && obj.has("unit") && obj.has("operand") && obj.has("value");
				if (!valid) {
					return false;
				}
			}
		}
	
		// The reverse rule: thresholddata may appear only on threshold plugins.
		if (keySet.contains(EnumPluginKeys.THRESHOLDDATA.value()) &&
				! pluginType.equals(EnumPluginTypes.threshold)) {
			mLogger.error(String.format(MessageConstants.gsValueSetForInvalidType, EnumPluginKeys.THRESHOLDDATA.value(), EnumPluginTypes.threshold.name(), pluginName));
			return false;
		}
		
		return true;
	}

	/**
	 * Validate interval fields: only periodic plugins may set them,
	 * and periodic plugins need a non-negative intervalSec and executionLen
	 * 
	 * @return
	 */
	private boolean validateIntervalData () {

		// Any of the three interval keys marks the plugin as periodic, so they fail on any other
		// type.
		if(keySet.contains(EnumPluginKeys.PERIOD.value()) ||
				keySet.contains(EnumPluginKeys.RUNLENGTH.value()) ||
				keySet.contains(EnumPluginKeys.ITERATIONS.value())) {
			// Cannot have plugin keys set if the plugin is not periodic 
			if (! pluginType.equals(EnumPluginTypes.periodic)) {
				mLogger.error(String.format(MessageConstants.gsValueSetForInvalidType, intervalStr, EnumPluginTypes.periodic.name(), pluginName));
				return false;
			}
		}

		if(pluginType.equals(EnumPluginTypes.periodic)) {
			// Periodic plugins need both period and run length; iterations stays optional.
			if(!(keySet.contains(EnumPluginKeys.PERIOD.value()) && keySet.contains(EnumPluginKeys.RUNLENGTH.value()))) {
				mLogger.error(String.format(MessageConstants.gsIntervalTypeFieldsNotSet, pluginName));
				return false;
			}

			// period and runlength cannot be negative
		    if ((pluginInfoObject.get(EnumPluginKeys.PERIOD.value())).getAsInt() < 0 ||
		    		(pluginInfoObject.get(EnumPluginKeys.RUNLENGTH.value())).getAsInt() < 0) {
				 mLogger.error(String.format(MessageConstants.gsNegativeValueSet, pluginName));
		    	return false;
		    }
		}
				    
		return true;
	}

	/**
	 * Rejects daemon script plugins. For other script plugins, gathers the plugin type class's
	 * abstract public methods and returns the result of SubProcess.scriptValidation.
	 */
	private boolean validateScriptData () {
		if (keySet.contains(EnumPluginKeys.SCRIPT.value())) {
			
			// Script plugins cannot be daemons
			if(pluginType == EnumPluginTypes.daemon) {
				mLogger.error(String.format(MessageConstants.gsRejectDaemonScriptPlugin, pluginName));
				return false;
			}
			// getMethods returns public methods including inherited ones, so abstract methods
			// declared in superclasses are included too.
			Method[] method = EnumPluginTypes.valueOf(pluginType.name()).getPluginClassType().getMethods();
			StringBuilder abstractMethods = new StringBuilder("");
			for (int i=0; i < method.length; i++){
				// The modifier string is searched for "abstract", for example "public abstract"
				// matches.
				if(Modifier.toString(method[i].getModifiers()).contains("abstract")) {
					abstractMethods.append(method[i].getName());
					// Names are space-separated with a trailing space, for example "valueAt ".
					abstractMethods.append(" ");
				}

			}
			// Failures to run or wait for the subprocess are logged and count as invalid.
			try {
				return subProcess.scriptValidation(pluginInfoObject.get(EnumPluginKeys.SCRIPT.value()).getAsString(), abstractMethods.toString());
			} catch (IOException e) {
				mLogger.error(e.getMessage());
				return false;
			} catch (InterruptedException e) {
				mLogger.error(e.getMessage());
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Builds the list of every allowed key string that validatePluginData checks the plugin's keys
	 * against.
	 */
	private static ArrayList<String> getEnumPluginKeyList() {
		ArrayList<String> keyList = new ArrayList<String>();
		for(EnumPluginKeys key : EnumPluginKeys.values()) {
			keyList.add(key.value());
		}
		return keyList;
	}
}
