/*
 * Loads plugin definitions from a JSON file, turns each valid entry into a loaded and registered
 * PluginInstance, and indexes the result in two maps: one keyed by the canonical name of the
 * plugin class's direct superclass, one keyed by published topic. A lazily built singleton runs
 * init once, and init resolves the file path from the static setter or from the cached setting.
 * loadPluginConfig validates each entry and hands it to uploadPluginData, which fills the
 * instance, loads it and passes it to addPlugin. addPlugin, removePluginInt and the publisher-map
 * helpers keep both maps and the static plugin count in step.
 */
package com.vmware.stellar.plugin;

import static com.vmware.stellar.common.MessageConstants.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.vmware.stellar.common.Cache;
import com.vmware.stellar.common.Enums.EnumPluginKeys;
import com.vmware.stellar.common.Enums.EnumPluginTypes;
import com.vmware.stellar.common.PropertiesPlugin;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class PluginManager {
	
	/**
	 * Lists are CopyOnWriteArrayList so readers can iterate while plugins are added or removed,
	 * and a list left empty is removed from the map, so getters return null rather than an empty
	 * list.
	 */
	private ConcurrentHashMap<String, List<PluginInstance>> moPluginLists;
	/**
	 * A plugin that publishes to several topics appears in the list of each of them.
	 */
	private ConcurrentHashMap<String, List<PluginInstance>> moPublisherLists;
	/**
	 * Filled lazily by getPropertiesPlugin and never reset here, so a rebuilt plugin leaves the
	 * cached object in place.
	 */
	private PropertiesPlugin moPropertiesPlugin = null;
	/**
	 * Static count of plugins currently held in moPluginLists, raised in addPlugin and lowered on
	 * removal or authenticate replacement; init treats zero as a failed start.
	 */
	private static short mshPluginCount;
	private static Log mLogger;
	private static String msPluginJsonFilePath = null;
	/**
	 * volatile so a thread that sees a non-null value in the unlocked check also sees the fields
	 * that init filled in.
	 */
	private static volatile PluginManager __instance = null;

	static {
		mLogger = LogFactory.getLog(PluginManager.class);
		mshPluginCount = 0;
	}
	
	private PluginManager() {
		moPluginLists = new ConcurrentHashMap<String, List<PluginInstance>>();
		moPublisherLists = new ConcurrentHashMap<String, List<PluginInstance>>();
	}
	
	/**
	 * Only matters before the first successful getInstance, because init runs once per singleton.
	 */
	public static void setPluginJsonFilePath(String path) {
		msPluginJsonFilePath = path;
	}
	
	/**
	 * Double-checked locking: the instance is published only after init returns, so if init
	 * throws, __instance stays null and the next call tries again.
	 */
	public static PluginManager getInstance() throws ExceptionInInitializerError, Exception {
		if (__instance == null) {
			synchronized (PluginManager.class) {
				if (__instance == null) {
					PluginManager instance = new PluginManager();
					instance.init();
					__instance = instance;
				}
			}
		}
		return __instance;
	}
	
	private void init() throws ExceptionInInitializerError, Exception {
		// An empty path is treated like an unset one and replaced by the plugin.json.path setting.
		if (msPluginJsonFilePath == null || msPluginJsonFilePath.isEmpty()) { // plugin json path wasn't set before, try get value from settings.
			msPluginJsonFilePath = Cache.getInstance().getStellarSetting("plugin.json.path");
		}
		
		if (msPluginJsonFilePath == null) {
			throw new ExceptionInInitializerError(gsNoPluginPathProvided);
		}

		mLogger.info(String.format(gsLoadingFile, msPluginJsonFilePath)); 
		// An unreadable file raises IOException, which leaves getInstance uncaught, so the
		// singleton is not created.
		loadPluginConfig(msPluginJsonFilePath);
		// Zero here means no entry survived validation, loading and topic update.
		if (mshPluginCount == 0) {
			throw new ExceptionInInitializerError(gsNoPluginLoaded);
		}
		mLogger.info(String.format(gsInitPluginManager, mshPluginCount));
	}
	
	/**
	 * Unregistering comes first; when it fails, the plugin stays in both maps and the count is
	 * unchanged.
	 */
	public boolean removePlugin(PluginInstance plugin) {
		mLogger.info(String.format(gsRemovingPlugin, plugin.getPluginName()));
		if (!plugin.unRegisterPlugin()) {
			mLogger.error(String.format(gsFailedToUnRegisterPlugin, plugin.getPluginName()));
			return false;
		}
		return removePluginInt(plugin);
	}
	
	/**
	 * Copies the configuration into a fresh instance through an anonymous subclass's initializer
	 * block, then swaps it in.
	 */
	public PluginInstance rebuildPlugin(final PluginInstance plugin) {
		mLogger.info(String.format(gsRebuildingPlugin, plugin.getPluginName()));
		PluginInstance newInstance = new PluginInstance() {{
			setPluginName(plugin.getPluginName());
			setPluginType(plugin.getPluginType());
			setFingerPrint(plugin.getFingerPrint());
			setPluginClassName(plugin.getPluginClassName());
			setPluginScriptPath(plugin.getPluginScriptPath());
			setPublishToTopics(plugin.getPublishToTopics());
			setIntervalSec(plugin.getIntervalSec());
			setExecutionLength(plugin.getExecutionLength());
			setIterationsCount(plugin.getIterationsCount());
			setListenToTopics(plugin.getListenToTopics());
			setThresholdDataArray(plugin.getThresholdDataArray());
			setPreStartMethodsArray(plugin.getPreStartMethodsArray());
			setSingletonApiMethod(plugin.getSingletonApiMethod());
		}};

		// The old instance is removed before the new one loads, so when loading fails the method
		// returns null and neither instance remains in the manager.
		if (!removePlugin(plugin)) { // recycle instance failed because older instance couldn't be unregistered.
			return null;
		}

		if (!loadPluginInstance(newInstance)) {  // recycle instance failed because newInstance couldn't be initialized.
			mLogger.error(String.format(gsFailedToLoadInstance, newInstance.getPluginName()));
			return null;
		}
		addPlugin(newInstance); // all went ok, add the new plugin to manager.
		return newInstance;
	}
	
	/**
	 * Returns null when no plugin with that superclass is loaded, since empty lists are dropped
	 * from the map.
	 */
	public List<PluginInstance> getPluginTypeList(String superClass) {
		return moPluginLists.get(superClass);
	}
	
	public List<PluginInstance> getDaemonTypeList() {
		return moPluginLists.get(EnumPluginTypes.daemon.getPluginClassType().getCanonicalName());
	}
	
	public List<PluginInstance> getIntervalTypeList() {
		return moPluginLists.get(EnumPluginTypes.periodic.getPluginClassType().getCanonicalName());
	}
	
	public List<PluginInstance> getAtOnceTypeList() {
		return moPluginLists.get(EnumPluginTypes.onetime.getPluginClassType().getCanonicalName());
	}
	
	public List<PluginInstance> getOnDemandTypeList() {
		return moPluginLists.get(EnumPluginTypes.ondemand.getPluginClassType().getCanonicalName());
	}
	
	public List<PluginInstance> getThresholdTypeList() {
		return moPluginLists.get(EnumPluginTypes.threshold.getPluginClassType().getCanonicalName());
	}
	
	/**
	 * Needs an authenticate plugin to be loaded. addPlugin keeps at most one in its list, so index
	 * 0 is the active one.
	 */
	public PluginInstance getAuthenticatePlugin() {
		return moPluginLists.get(EnumPluginTypes.authenticate.getPluginClassType().getCanonicalName()).get(0);
	}
	
	/**
	 * The result is cached once found. When no periodic plugin's object is a PropertiesPlugin,
	 * null is returned and the search runs again on the next call.
	 */
	public PropertiesPlugin getPropertiesPlugin() {
		if (moPropertiesPlugin != null) {
			return moPropertiesPlugin;
		}
		
		List<PluginInstance> periodicPlugins = moPluginLists.get(EnumPluginTypes.periodic.getPluginClassType().getCanonicalName());
		if (periodicPlugins == null) {
			return null;
		}
		for (PluginInstance pi : periodicPlugins) {
			try {
				// Errors from getting one plugin's object are logged, and the loop moves on to the
				// next plugin.
				if (pi.getPluginClassObject() instanceof PropertiesPlugin == false)
					continue;
				moPropertiesPlugin = (PropertiesPlugin)pi.getPluginClassObject();
				break;
			}
			catch (Exception e) {
				mLogger.error(e.getMessage(), e);
			}
		}
		
		return moPropertiesPlugin;
	}
	
	public HashSet<String> getAllPublisherTopics() {
		// Returns a new set built from the current keys, so later map changes do not show in it.
		return new HashSet<String>(Collections.list(moPublisherLists.keys()));
	}

	
	private void loadPluginConfig(String filename) throws IOException {
		// The root must be a JSON object; any other root makes the cast throw ClassCastException,
		// which is not caught here.
		JsonReader reader = new JsonReader(new FileReader(filename));
		JsonParser parser = new JsonParser();
		JsonObject jsonObj;
		try {
			jsonObj = (JsonObject) parser.parse(reader);
		} finally {
			// The reader is closed even when parsing fails.
			reader.close();
		}
		
		// Each top-level key is a plugin name. A failed validation logs and skips only that entry.
		for (Iterator<Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator(); jsonIter.hasNext();) {
			String pluginName = jsonIter.next().getKey();
			JsonObject pluginInfo = (JsonObject) jsonObj.get(pluginName).getAsJsonObject();

			PluginValidator validator = new PluginValidator(pluginName, pluginInfo);
			if (!validator.validatePluginData()) {
				mLogger.error(String.format(gsFailedLoadPlugin, pluginName));
				continue;
			}			
			uploadPluginData(pluginName, pluginInfo);
		}
	}

		

	/**
	 * Any exception while building one plugin is logged and drops only that plugin, so the loop in
	 * loadPluginConfig continues with the next entry.
	 */
	private void uploadPluginData(String pluginName, JsonObject pluginInfo) {
		try {
			PluginInstance pluginInstance = new PluginInstance();
			pluginInstance.setPluginName(pluginName);
			for (String key : pluginInfo.keySet()) {
				// Keys are matched case-insensitively through the uppercased enum name; a key with
				// no matching constant makes valueOf throw IllegalArgumentException, which the
				// final catch handles, dropping the whole entry.
				EnumPluginKeys pluginDataKey = EnumPluginKeys.valueOf(key.toUpperCase());
				switch (pluginDataKey) {
				case TYPE:
					String pluginType = pluginInfo.get(EnumPluginKeys.TYPE.value()).getAsString().trim();
					pluginInstance.setPluginType(EnumPluginTypes.valueOf(pluginType));
					break;
				case CLASS:
					String classFqdn = pluginInfo.get(EnumPluginKeys.CLASS.value()).getAsString().trim();
					pluginInstance.setPluginClassName(classFqdn);
					break;
				case SCRIPT:
					String script = pluginInfo.get(EnumPluginKeys.SCRIPT.value()).getAsString().trim();
					pluginInstance.setPluginScriptPath(script);
					break;
				case FINGERPRINT:
					String fingerPrint = pluginInfo.get(EnumPluginKeys.FINGERPRINT.value()).getAsString().trim();
					pluginInstance.setFingerPrint(fingerPrint);
					break;
				case PUBLISHTOTOPICS:
					JsonArray publishToTopics = pluginInfo.get(EnumPluginKeys.PUBLISHTOTOPICS.value()).getAsJsonArray();
					pluginInstance.setPublishToTopics(toStringHashSet(publishToTopics, pluginName));
					break;
				case LISTENTOTOPICS:
					JsonArray listenToTopics = pluginInfo.get(EnumPluginKeys.LISTENTOTOPICS.value()).getAsJsonArray();
					pluginInstance.setListenToTopics(toStringTupleHashSet(listenToTopics, pluginName));
					break;
				case THRESHOLDDATA:
					JsonArray thresholdServices = pluginInfo.get(EnumPluginKeys.THRESHOLDDATA.value()).getAsJsonArray();
					pluginInstance.setThresholdDataArray(thresholdServices);
					break;
				case PERIOD:
					pluginInstance.setIntervalSec(pluginInfo.get(EnumPluginKeys.PERIOD.value()).getAsInt());
					break;
				case RUNLENGTH:
					pluginInstance.setExecutionLength(pluginInfo.get(EnumPluginKeys.RUNLENGTH.value()).getAsInt());
					break;
				case ITERATIONS:
					pluginInstance.setIterationsCount(pluginInfo.get(EnumPluginKeys.ITERATIONS.value()).getAsInt());
					break;
				case PRESTARTMETHODS:
					pluginInstance.setPreStartMethodsArray(pluginInfo.getAsJsonArray(EnumPluginKeys.PRESTARTMETHODS.value()));
					break;
				case SINGLETONAPI:
					String singletonApiMethod = pluginInfo.get(EnumPluginKeys.SINGLETONAPI.value()).getAsString();
					pluginInstance.setSingletonApiMethod(singletonApiMethod);
					break;
				}
			}
			

			
			// For example, period 10 with runLength 20 becomes (int)(20 * 1.5) = 30; runLength 15
			// gives 22.5, truncated to 22.
			if (pluginInstance.getIntervalSec() < pluginInstance.getExecutionLength()) {
				// An interval shorter than runLength is raised to 1.5 * runLength
				pluginInstance.setIntervalSec((int)(pluginInstance.getExecutionLength() * 1.5F));
			}
			// A periodic plugin with zero or negative iterations runs without a practical limit. A
			// missing type makes getPluginType() return null here, and the NullPointerException is
			// caught below.
			if (pluginInstance.getPluginType().equals(EnumPluginTypes.periodic) && pluginInstance.getIterationsCount() <= 0) {
				pluginInstance.setIterationsCount(Integer.MAX_VALUE);				
			}
			if (!loadPluginInstance(pluginInstance)) {
				mLogger.error(String.format(gsFailedToLoadInstance, pluginName));
				return;
			}
			// When the topic update fails, the plugin is not added and this method writes no log.
			if (!pluginInstance.updatePublishConsumeTopics()) {
				return;
			}
			addPlugin(pluginInstance);
		} 
		catch (ClassCastException cce) {
			mLogger.error(cce.getMessage(), cce);
			return;
		}
		catch (IllegalStateException ise) {
			mLogger.error(ise.getMessage(), ise);
			return;
		}
		catch (NullPointerException npe) {
			mLogger.error(npe.getMessage(), npe);
			return;
		}
		catch (Exception e) {
			mLogger.error(e.getMessage(), e);
			return;
		}
		
		mLogger.info(String.format(gsLoadPluginSuccess, pluginName));	
	}
	
	
	
	private void addPlugin(PluginInstance pluginInstance) {
		// The key comes from the loaded class, so loadPluginInstance must have succeeded first.
		String superClassName = pluginInstance.getMoPluginClass().getSuperclass().getCanonicalName();
		mLogger.debug(String.format(gsLoadingPlugin, superClassName, pluginInstance.getPluginName()));
		List<PluginInstance> list = moPluginLists.get(superClassName);
		if (list == null) {
			list = new CopyOnWriteArrayList<PluginInstance>();
			moPluginLists.put(superClassName, list);
		}
		else if (EnumPluginTypes.authenticate.equals(pluginInstance.getPluginType())) {
			PluginInstance authnOldPlugin = list.get(0);
			authnOldPlugin.unRegisterPlugin();
			removeFromPublisherMap(authnOldPlugin);
			authnOldPlugin.clear();
			mshPluginCount--;
			list.clear();
		}
		list.add(pluginInstance);
		addToPublisherMap(pluginInstance);
		mshPluginCount++;
	}
	
	/**
	 * Removal matches by equals. The count drops only when the instance was actually in its list.
	 */
	private boolean removePluginInt(PluginInstance pluginInstance) {
		String superClassName = pluginInstance.getMoPluginClass().getSuperclass().getCanonicalName();		
		List<PluginInstance> list = moPluginLists.get(superClassName);
		if (list == null || !list.remove(pluginInstance)) {
			mLogger.error(String.format(gsFailedRemovingPlugin, pluginInstance.getPluginName()));
			return false;
		}
		mshPluginCount--;
		// Dropping the empty list lets typed getters return null for a kind with no plugins left.
		if (list.isEmpty()) {
			moPluginLists.remove(superClassName);
		}
		removeFromPublisherMap(pluginInstance);
		pluginInstance.clear();
		return true;
	}
	
	/**
	 * Steps run in order: load the class, check its type, get the object, require it to be a
	 * Plugin, and only then register it. Each listed reflection exception becomes a log entry and
	 * false; other exceptions reach the caller.
	 */
	private boolean loadPluginInstance(PluginInstance pi) {
		Object pluginObject = null;
		try {
			if (!pi.loadPluginClass() || !pi.validatePluginClassType()) {
				return false;
			}

			pluginObject = pi.getPluginClassObject();

			if (pluginObject == null || !(pluginObject instanceof Plugin)) {
				return false;
			}

			pi.registerPlugin();
			
		} catch (ClassNotFoundException e) {
			mLogger.error(String.format(gsFailedToLoadClass, pi.getPluginClassName(), pi.getPluginName()), e);
			return false;			
		}
		catch (InstantiationException e) {
			mLogger.error(String.format(gsFailedToInstantiate, pi.getPluginClassName(), pi.getPluginName()), e);
			return false;			
		}
		catch (IllegalAccessException e) { // thrown by newInstance() call
			mLogger.error(String.format(gsFailedToAccessClass, pi.getPluginClassName(), pi.getPluginName()), e);
			return false;			
		}
		catch (NoSuchMethodException e) { // When no-arg ctor couldn't be found
			mLogger.error(String.format(gsNoSuchMethodException, pi.getPluginClassName(), pi.getPluginName()), e);
			return false;
		}
		catch (InvocationTargetException e) { // thrown by newInstance() when the ctor itself throws
			mLogger.error(String.format(gsInvocationTargetException, pi.getPluginClassName(), pi.getPluginName()), e);
			return false;
		}
		return true;
	}

	
	/**
	 * Plugins without publish topics are skipped here and are not in any publisher list.
	 */
	private void addToPublisherMap(PluginInstance pluginInstance) {
		HashSet<String> topics = pluginInstance.getPublishToTopics();
		if (topics != null) {
			for (String topic : topics) {
				List<PluginInstance> list = moPublisherLists.get(topic);
				if (list == null) {
					list = new CopyOnWriteArrayList<PluginInstance>();
					moPublisherLists.put(topic, list);
				}
				list.add(pluginInstance);
			}
		}
	}

	private void removeFromPublisherMap(PluginInstance pluginInstance) {
		HashSet<String> topics = pluginInstance.getPublishToTopics();
		if (topics != null) {
			for (String topic : topics) {
				List<PluginInstance> list = moPublisherLists.get(topic);
				if (list != null) {
					list.remove(pluginInstance);
					// Removing empty lists means getAllPublisherTopics reports only topics that
					// still have a publisher.
					if (list.isEmpty()) {
						moPublisherLists.remove(topic);
					}
				}
			}
		}	
	}

	
	/**
	 * Blank entries are skipped, and kept entries are stored untrimmed: [" a", " "] gives {" a"}.
	 * An array with no non-blank entry throws, which drops the plugin in uploadPluginData.
	 */
	private HashSet<String> toStringHashSet(JsonArray array, String pluginName) throws Exception {
		HashSet<String> stringHashSet = new HashSet<String>();
		for (int i=0;i<array.size();i++) {
			String element = array.get(i).getAsString();
			if (!element.trim().isEmpty()) {
				stringHashSet.add(element);
			}			
		}
		if (stringHashSet.isEmpty()) { // topics array must contain at least one non-blank item.
			throw new Exception(String.format(gsEmpltyListFoundException, pluginName));
		}
		return stringHashSet;
	}

	/**
	 * Each element must be an object with source and topic; they are joined as "source.topic", so
	 * {"source":"s","topic":"t"} gives "s.t". A missing field throws NullPointerException, which
	 * the caller catches.
	 */
	private HashSet<String> toStringTupleHashSet(JsonArray array, String pluginName) throws Exception {
		HashSet<String> stringTupleHashSet = new HashSet<String>();
		for (int i=0;i<array.size();i++) {
			JsonObject element = array.get(i).getAsJsonObject();
			String src = element.get("source").getAsString();
			String topic = element.get("topic").getAsString();
			// A pair with either part blank is skipped and does not count toward the non-empty
			// requirement.
			if (!src.trim().isEmpty() && !topic.trim().isEmpty()) {
				stringTupleHashSet.add(String.format("%s.%s", src, topic));
			}			
		}
		if (stringTupleHashSet.isEmpty()) { // listenToTopics array must contain at least one item.
			throw new Exception(String.format(gsEmpltyListFoundException, pluginName));
		}
		return stringTupleHashSet;
	}

}
