/*
 * Keeps an in-memory map of configuration values read from every JSON file in a fixed config
 * directory. Each key is the file name before its first dot followed by the nested object keys,
 * joined by dots. register and every execute call rebuild the map through constructConfigMap,
 * which rereads a file only when the map is empty or the file's modification time differs from the
 * recorded one, then flattens it through updateConfigMap, indexJsonObject and indexObject.
 * getPropertyDetail looks values up by file and dotted property, and cleanup empties both maps so
 * the next pass reloads everything.
 */
package com.vmware.stellar.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.vmware.stellar.plugin.Periodic;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesPlugin extends Periodic {
	
	private JsonParser moJsonParser = new JsonParser();
	private static Log mLogger = LogFactory.getLog(PropertiesPlugin.class);
	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile PropertiesPlugin propertiesPlugin = null;
    /**
     * Maps a file name to the lastModified value seen when that file was last read.
     */
    private ConcurrentHashMap<String, Long> mhFileModificationMap;
    private ConcurrentHashMap<String, String> mhConfigData = new ConcurrentHashMap<>();
    
    private PropertiesPlugin() {
    	super();
		mhFileModificationMap = new ConcurrentHashMap<>();
    }
	
	public static PropertiesPlugin getInstance() {

		if ( propertiesPlugin == null) {
			synchronized (PropertiesPlugin.class ) {
				// The second null check inside the lock stops two threads that both passed the
				// first check from creating two instances.
				if ( propertiesPlugin == null) {
					propertiesPlugin = new PropertiesPlugin();
				}
			}
		}
		return propertiesPlugin;
	}
	@Override
	public boolean onStart() throws Exception {
		return true;
	}

	@Override
	public void onStop() {
	}

	@Override
	public void deflate() {
	}

	@Override
	public void execute() throws Exception {
		constructConfigMap();
	}

	/**
	 * Loads the configuration files on registration
	 * @throws Exception
	 */
	@Override
	public void register() throws Exception {

		if( mLogger.isDebugEnabled() ){
			mLogger.debug( MessageConstants.gsInvokingRegister);
		}
		constructConfigMap();
	}

	@Override
	public void unregister() {
	}

	@Override
	public void cleanup() {

		if( mLogger.isDebugEnabled() ){
			mLogger.debug( MessageConstants.gsInvokingCleanup);
		}

		// Clearing both maps means the next register or execute call rereads every file.
		mhConfigData.clear();
		mhFileModificationMap.clear();
	}

	private boolean checkIfModified ( Long lastModifiedTime, Long lastModifiedTimeStored ){
		// A file with no recorded time counts as modified, so a new file is read on the first pass
		// that sees it.
		if (lastModifiedTimeStored == null) {
			return true;
		}
		return !lastModifiedTimeStored.equals(lastModifiedTime);
	}

	/**
	 * This method will return the property detail for stellar.properties file
	 * Below jsut for example, Same applies to other plugins too
	 * If property file content is
	 * { "a" : { "b" : "value", "c": {"d": "d-value" } } }
	 * Then key would be, propertyFile = stellar , property = a.b or a.c.d
	 * Need to AddJSON data to dataStructure with :
	 * ( {stellar.a.c.d, d-value} , {stellar.a.b, value} )
	 * NOTE : We are putting "." join at level
	 * @param propertyFile
	 * @param property
	 * @return
	 */
	public String getPropertyDetail(String propertyFile, String property) throws Exception{

		if (checkIsEmptyNull(propertyFile) || checkIsEmptyNull(property)) {
			mLogger.error(String.format(MessageConstants.gsEmptyOrNullString, propertyFile, property));
			throw new Exception(String.format(MessageConstants.gsEmptyOrNullString, propertyFile, property));
		}
		// Only the part of propertyFile before its first dot is used, so file stellar.properties
		// with property a.c.d looks up stellar.a.c.d; null comes back when no such key was
		// indexed.
		String key  = String.format("%s.%s", propertyFile.split("\\.")[0], property);
		return mhConfigData.get(key);
	}

	private boolean checkIsEmptyNull(String string) {
		return (string == null || string.isEmpty()) ;
	}

	private void indexObject(String parent, JsonElement object) {
		if (object instanceof JsonObject) {
			indexJsonObject(parent, (JsonObject) object);
		} else if (object instanceof JsonArray ) {
			// Arrays are not indexed element by element; the whole array is stored as its JSON
			// text, e.g. [1,2].
			mhConfigData.put(parent, object.toString());
		} else {
			// Primitives are stored as their string form, so numbers and booleans come back as
			// text such as 5 or true.
			mhConfigData.put(parent, object.getAsString());
		}
	}

	private void indexJsonObject(String parent, JsonObject json) {
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			// Each level appends a dot and the key, so {"a":{"b":1}} in stellar.json yields
			// stellar.a.b = 1.
			indexObject(String.format("%s.%s", parent, entry.getKey()), entry.getValue());
		}
	}

	private void updateConfigMap(File fp) throws FileNotFoundException {
		// A missing file makes FileReader throw FileNotFoundException before the try, which
		// propagates to the caller, so no modification time is recorded for that file.
		JsonReader reader = new JsonReader(new FileReader(fp.getAbsoluteFile()));
		try {
			JsonObject jsonMessage = moJsonParser.parse(reader).getAsJsonObject();
			// Entries are only put, never removed, so a key deleted from a file keeps its old
			// value until cleanup, and files sharing a name prefix write into the same keys.
			indexJsonObject(fp.getName().split("\\.")[0], jsonMessage);
		} catch (IllegalStateException | JsonSyntaxException e) {
			mLogger.warn(String.format(MessageConstants.gsInvalidContentPropertyFile, fp.getName()));
			Prints.printObjectState(PropertiesPlugin.class, this, mLogger);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				mLogger.debug("Unable to close file : " + fp.getName(), e);
			}
		}
	}

	private void constructConfigMap() throws FileNotFoundException {

		try {
			File config = new File("/etc/vmware-observability/config/");
			// listFiles returns null when the path is missing or is not a directory; iterating
			// over that null throws the NullPointerException caught below.
			for (File fp : config.listFiles()) {
				mLogger.info("Loading properties from file : " + fp.getName());
				// Directories are logged above but skipped here; a file is read when the map is
				// still empty or its recorded time is absent or different.
				if( fp.isFile() && ( mhConfigData.isEmpty() || checkIfModified( fp.lastModified(), mhFileModificationMap.get( fp.getName()) ) ) ) {
					updateConfigMap(fp);
					mhFileModificationMap.put( fp.getName(), fp.lastModified());
				}
			}
		} catch (NullPointerException e) {
			mLogger.error(String.format(MessageConstants.gsErrReadingConfig, "/etc/vmware-observability/config/"), e);
			Prints.printObjectState(PropertiesPlugin.class, this, mLogger);
			// Rethrown as a new NullPointerException carrying only the message, after the error
			// and the plugin's field values have been logged.
			throw new NullPointerException(e.getMessage());
		}


	}
}
