/*
 * Static helpers for argument checks, JSON parsing and building, comma splitting and key-value
 * pairs, all logging through one shared commons-logging logger.
 */
package com.vmware.stellar.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Utils {

    /**
     * util functions for to null and empty checks
     * @param value
     */
    public static void validate(String value) {

        // commons-lang Validate throws IllegalArgumentException with the given text, first for
        // null and then for an empty string.
        Validate.notNull(value, " value cannot be null");
        Validate.notEmpty(value, " value cannot be empty");
    }

    public static boolean validateMap(Map<?, ?> hmap, Object key) {

        boolean isValid = true;
        // Returns false and logs an error for a null or empty map or an absent key; a key mapped
        // to null still counts as present.
        if (hmap == null || hmap.isEmpty() || !hmap.containsKey(key)) {
            mLogger.error("Invalid data or Key doesn't exist in the map");
            isValid = false;
        }
        return isValid;
    }

    /**
     * This function parses a string data into JSON object
     *
     * @param jsonString
     * @return
     */
    public static JsonObject parseObject(String jsonString) {

        validate(jsonString);

        Gson parser = new Gson();
        JsonElement obj = null;

        try {
            obj = parser.fromJson(jsonString, JsonElement.class);
        } catch (Exception e) {
            mLogger.error("Exception occurred during parsing object", e);
            return null;
        }

        // The instanceof test fails only when fromJson returned null; getAsJsonObject throws
        // IllegalStateException for valid JSON that is not an object, such as [1].
        if (obj instanceof JsonElement) {
            return obj.getAsJsonObject();
        } else {
            return null;
        }
    }

    /**
     * Adds the key and string to the a JSON object
     * and returns the String
     *
     * @param key
     * @param value
     * @return
     */
    public static String createJsonString(String key, String value) {

        validate(key);

        validate(value);

        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty(key, value);

        // For key a and value b this yields {"a":"b"}.
        return jsonObj.toString();
    }

    public static ArrayList<String> stringToList(String data) {
        validate(data);
        // Parts are not trimmed and trailing empty parts are dropped, so "a, b," gives [a, " b"];
        // copying into an ArrayList makes the result resizable.
        return new ArrayList<>(Arrays.asList(data.split(",")));
    }

    /**
     * Returns a mutable AbstractMap.SimpleEntry holding the two values as key and value.
     */
    public static <T, U> Map.Entry<T, U> of(T first, U second) {
        return new AbstractMap.SimpleEntry<>(first, second);
    }

    private static Log mLogger = LogFactory.getLog(Utils.class);

}
