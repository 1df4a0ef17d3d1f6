/*
 * Holds shared compile-time constants: integer limits, JSON-like map key names, Rlang array format
 * strings and operation keys, and settings key names. The giZero and giOne values back the integer
 * codes of Enums.EnumStatus, and each Rlang key group lists the operations for one resource kind.
 */
package com.vmware.observability.vapi;

public class Constants {
   /**
    * Integer Constants
    */
   public static final int giZero = 0;
   /**
    * giZero and giOne are the integers that EnumStatus.DISABLED and EnumStatus.ENABLED report from
    * getValue.
    */
   public static final int giOne = 1;

   /**
    * Evaluates to 86400 seconds.
    */
   public static final int giTokenLifeTimeSec = 24 * 60 * 60; // 1 day
   /**
    * Evaluates to 120000 milliseconds.
    */
   public static final int giHttpTimeOutMs = 2 * 60 * 1000;   // 2 minutes
   public static final int giMaxConnections = 5; //Max. simultaneous connections

   /**
    * String Constants
    */
   // Delimiters
   public static final String gsDelimeterComma = ",";

   // Common Keywords
   public static final String gsValue = "value";
   /**
    * These are exact, case-sensitive key strings written all in lower case with no separators, so
    * resourcetype, valuetype and pathtobinary do not equal camel-case spellings such as
    * resourceType.
    */
   public static final String gsName = "name";
   public static final String gsStatus = "status";
   public static final String gsTopics = "topics";
   public static final String gsDescription = "description";
   public static final String gsSource = "source";
   public static final String gsTopic = "topic";
   public static final String gsResourceType = "resourcetype";
   public static final String gsValueType = "valuetype";
   public static final String gsUnit = "unit";
   public static final String gsPathToBinary = "pathtobinary";
   public static final String gsState = "state";
   public static final String gsMetrics = "metrics";

   // Passwords key
   public static final String gsDefaultUserName = "root";
   public static final String gsJmxPass = "jmxpassword";

   //Observability service config store name
   public static final String gsMachineStoreName = "machine";
   public static final String gsBkpExtension = ".bkp";

   // Rlang Data formats
   public static final String gsRlangDataEmpty = "[]";
   /**
    * Each format has one quoted %s slot per element and must be given exactly that many arguments:
    * String.format(gsRlangDataTwo, "a", "b") yields ["a","b"], while passing fewer arguments than
    * slots makes String.format throw a MissingFormatArgumentException.
    */
   public static final String gsRlangDataOne = "[\"%s\"]";
   public static final String gsRlangDataTwo = "[\"%s\",\"%s\"]";
   public static final String gsRlangDataThree = "[\"%s\",\"%s\",\"%s\"]";
   public static final String gsRlangDataFour = "[\"%s\",\"%s\",\"%s\",\"%s\"]";
   public static final String gsRlangDataFive = "[\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"]";
   /**
    * Has twelve quoted slots in one flat array, filled in argument order.
    */
   public static final String gsRlangDataTwelve = "[\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"]";

   // Rlang Versions
   public static final String gsRlangVersionOne = "1";

   // Rlang Keys
   // Consumer
   public static final String gsRlangKeyConsumerList =         "listConsumers";
   /**
    * The Consumer keys cover list, get, create and delete plus three separate updates: the whole
    * record, the status alone and the topics alone.
    */
   public static final String gsRlangKeyConsumerGet =          "getConsumer";
   public static final String gsRlangKeyConsumerCreate =       "createConsumer";
   public static final String gsRlangKeyConsumerUpdate =       "updateConsumer";
   public static final String gsRlangKeyConsumerUpdateStatus = "updateConsumerStatus";
   public static final String gsRlangKeyConsumerUpdateTopics = "updateConsumerTopics";
   public static final String gsRlangKeyConsumerDelete =       "deleteConsumer";
   //Plugin
   public static final String gsRlangKeyPluginCreate = "upsertPlugin";
   public static final String gsRlangKeyPluginUpdate = "updatePlugin";
   public static final String gsRlangKeyPluginDelete = "deletePlugin";
   // DefaultMetric
   public static final String gsRlangKeyDefaultmetricList = "listDefaultMetrics";
   public static final String gsRlangKeyDefaultmetricGet = "getDefaultMetric";
   public static final String gsRlangKeyDefaultmetricUpdateStatus = "updateDefaultMetricStatus";
   // Service
   public static final String gsRlangKeyServiceList = "listServices";
   public static final String gsRlangKeyServiceGet = "getService";
   public static final String gsRlangKeyServiceCreate = "createService";
   public static final String gsRlangKeyServiceUpdateStatus = "updateServiceStatus";
   public static final String gsRlangKeyServiceDelete = "deleteService";

   // Topic
   public static final String gsRlangKeyTopicList = "listTopics";

   //settings
   public static final String gsRlangKeyListKeys = "listObservabilityKeys";
   /**
    * The settings keys separate listing key names, listing settings, reading one setting and
    * updating settings into four distinct operation strings.
    */
   public static final String gsRlangKeyListSettings = "listObservabilitySettings";
   public static final String gsRlangKeyGetSettings = "getObservabilitySettings";
   public static final String gsRlangKeyUpdateSettings = "updateObservabilitySettings";
}
