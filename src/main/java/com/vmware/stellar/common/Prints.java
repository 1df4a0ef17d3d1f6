package com.vmware.stellar.common;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;

/**
 * util functions related print debugg mesages
 *
 */
public class Prints {

    /**
     * Starts with a newline so the field dump begins on its own line in the log.
     */
    public static final String gsStateOfSystem = "\nState of the object at the time of exception\n";

    /**
     * Prints the values of the fields of the object passed
     * @param _class
     * @param instance
     * @param logger
     * @param <T>
     */
    public static <T> void printObjectState(Class _class, T instance, Log logger) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(gsStateOfSystem);
            // Lists only fields declared on _class, not inherited ones. A static field is read
            // regardless of the instance passed.
            for (Field f : _class.getDeclaredFields()) {
                // Needed to read private fields; without it f.get throws IllegalAccessException.
                f.setAccessible(true);
                sb.append("\t").append(f.getName()).append(" : ").append(f.get(instance)).append("\n");
            }
            logger.error(sb.toString());
            sb = null;
        } catch (Exception e) {
            sb = null;
        }
    }
}
