/*
 * Supplies an in-memory ResourceBundle whose keys are the observability message keys and whose
 * values are format templates from MessageConstants, filled once per instance by the constructor.
 * Lookups pass through handleGetObject, and getKeys enumerates the same map.
 */
package com.vmware.observability.vapi;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Implementation class of the standard ResourceBundle class.
 */
public class ResourceBundleImpl extends ResourceBundle {

   private Map<String, String> messages = new HashMap<>();

   public ResourceBundleImpl() {
      // msgStr is static, so it is set when the class loads, before any constructor runs, and
      // already holds "%s" here although declared below. The error and fail keys therefore pass a
      // message through unchanged: formatting with "disk full" yields "disk full".
      messages.put(MessageConstants.gsKeyError, msgStr);
      messages.put(MessageConstants.gsKeyFail, msgStr);
      messages.put(MessageConstants.gsKeyNoData, MessageConstants.gsNoDataRetrieved);
      messages.put(MessageConstants.gsKeyInvalidStatus, MessageConstants.gsErrInvalidStatus);
      messages.put(MessageConstants.gsKeyInvalidPath, MessageConstants.gsErrInvalidPath);
      messages.put(MessageConstants.gsKeyNotSupport, MessageConstants.gsKeyNotSupportedMessage);
   }

   @Override
   protected Object handleGetObject(String key) {
      if (key == null) {
         throw new NullPointerException();
      }
      // An unknown key returns null, which ResourceBundle.getObject turns into a
      // MissingResourceException when no parent bundle supplies the key.
      return messages.get(key);
   }

   @Override
   public Enumeration<String> getKeys() {
      return Collections.enumeration(messages.keySet());
   }

   private static String msgStr = "%s";
}
