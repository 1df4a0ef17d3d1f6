/*
 * Holds message text for the observability API: request descriptions, error templates,
 * resource-bundle keys, authorization log lines, settings messages and plugin messages. Strings
 * containing %s are String.format templates whose slots are filled in order. Strings ending in ":
 * " take no format argument and read as prefixes, with the subject written after them.
 * ResourceBundleImpl maps the six com.vmware.appliance.observability keys to templates defined
 * here.
 */
package com.vmware.observability.vapi;

/**
 * The API messages constants class
 */
public class MessageConstants {

   // API Description constants
   public static String gsConsumerListRequest = "API request to list consumers subscribed for cloud observability data stream";
   /**
    * Consumer templates take one %s, the consumer name, for example
    * String.format(gsConsumerGetRequest, "c1") gives "API request to get info about consumer c1".
    */
   public static String gsConsumerGetRequest = "API request to get info about consumer %s";
   public static String gsConsumerCreateRequest = "API request to add consumer %s to cloud observability data stream subscribers list";
   public static String gsConsumerDeleteRequest = "API request to remove consumer %s from cloud observability data stream subscribers list";
   public static String gsConsumerUpdateRequest = "API request to update consumer %s subscribed to cloud observability data stream";
   public static String gsDefaultMetricListRequest = "API request to list default metrics collected by cloud observability collector";
   /**
    * Unlike the consumer templates, the default-metric get and update descriptions have no %s
    * slot, so any format argument is ignored.
    */
   public static String gsDefaultMetricGetRequest = "API request to get specific metric details";
   public static String gsDefaultMetricUpdateRequest = "Update API request to update specific metric status";
   /**
    * The %s comes first, so formatting with "foo" gives "foo key is not supported for querying";
    * ResourceBundleImpl returns this template for gsKeyNotSupport.
    */
   public static String gsKeyNotSupportedMessage = "%s key is not supported for querying";
   public static String gsServiceListRequest = "API request to list services registered for monitor by cloud Observability";
   public static String gsServiceGetRequest = "API request to get specific service details registered for monitor by cloud Observability";
   public static String gsServiceCreateRequest = "API request to register specific service to monitor by cloud Observability";
   public static String gsServiceDeleteRequest = "API request to unregister specific service from monitor by cloud Observability";
   public static String gsServiceUpdateRequest = "API request to update specific service to monitor by cloud Observability";
   public static String gsTopicsListRequest = "API request to list topics published by cloud observability";

   /**
    * Takes one argument, the retrieved topics text, placed after the colon.
    */
   public static String gsTopicsDataRetrieved = "Topics data retrieved: %s";
   public static String gsNoDataRetrieved = "No data retrieved for the request";
   public static String gsErrInvalidStatus = "Invalid status: %s";
   /**
    * The create-consumer and register-service errors have no slot, while the delete and update
    * variants take the consumer or service name.
    */
   public static String gsErrFailedCreateConsumer = "Failed to create consumer.";
   public static String gsErrFailedDeleteConsumer = "Failed to delete consumer : %s";
   public static String gsErrFailedUpdateConsumer = "Failed to update consumer : %s";
   public static String gsErrFailedUpdateDefaultMetric = "Failed to update default-metric : %s";
   public static String gsErrInvalidPath = "Invalid path: %s";
   public static String gsErrFailedServiceRegister = "Failed to register service.";
   /**
    * These service errors end with a period after the slot, so formatting with "svc" yields
    * "Failed to unregister service: svc.".
    */
   public static String gsErrFailedServiceUnRegister = "Failed to unregister service: %s.";
   public static String gsErrFailedServiceUpdate = "Failed to update service: %s.";
   public static String gsErrInvalidUserCreds = "Invalid user credentials.";

   // API Message Constants
   public static String gsKeyError = "com.vmware.appliance.observability.error";
   public static String gsKeyFail = "com.vmware.appliance.observability.fail";
   public static String gsKeyInvalidStatus = "com.vmware.appliance.observability.invalidStatus";
   public static String gsKeyInvalidPath = "com.vmware.appliance.observability.invalidPath";
   public static String gsKeyNoData = "com.vmware.appliance.observability.noData";
   public static String gsKeyNotSupport = "com.vmware.appliance.observability.keyNotSupported";

   // Service AuthZ Constants
   public static String gsInvokeApi = "User %s invoked API %s";
   /**
    * Takes three arguments in order: user, privileges, API.
    */
   public static String gsHasPrivileges = "User %s has required privileges %s to invoke API %s";
   /**
    * Takes four arguments in order: user, the groups joined as text, the required privileges and
    * the API; the brackets around groups and privileges are part of the template.
    */
   public static String gsHasNoPrivileges = "User %s who belongs to groups [%s] has no required privileges [%s] to invoke API %s";
   public static String gsShutdownAuthzClient = "Shutting down authz client connection";
   public static String gsFailedShutdownAuthzClient = "stop: failed to properly shutdown authz client ";
   public static String gsUnableReachAuthzService = "Unable to reach Authz Service to validate permissions";
   public static String gsAuthzApiInvokeFailed = "AuthzServiceClient hasGlobalPrivileges API Invocation failed with error";
   public static String gsCreateAuthzClient = "Creating AuthzClient..";
   public static String gsErrCreateAuthzClient = "Error when creating AuthzClient.";
   public static String gsErrLogoutAuthz = "Error while logging out of authz";
   public static String gsNoSession = "Session not authenticated, performing login";

   //CES constants
   public static String gsSettingsListRequest = "API request to list observability settings.";
   public static String gsKeysListRequest = "API request to list observability settings keys.";
   public static String gsSettingsGetRequest = "API request to get value of observability setting %s";
   /**
    * Takes two arguments, the setting name and then its new value, so
    * String.format(gsSettingsUpdateRequest, "k", "v") gives "...observability setting k to v".
    */
   public static String gsSettingsUpdateRequest = "API request to update value of observability setting %s to %s";
   public static String gsErrEmptyValue = "Empty value received";
   public static String gsErrFailedSettingUpdate = "Failed to update setting: %s.";

   // Plugins constants
   public static String gsPluginsListNamesRequest = "API request to list observability plugin names.";
   public static String gsPluginsListRequest = "API request to list observability plugins.";
   public static String gsPluginsGetRequest  = "API request to get observability plugin : ";
   public static String gsPluginsCreateRequest = "API request to add observability plugin : ";
   public static String gsPluginsUpdateRequest = "API request to update observability plugin : ";
   public static String gsPluginsDeleteRequest= "API request to delete observability plugin : ";
   /**
    * The lock, upload and upload-success messages each take the plugin name appended after the
    * colon.
    */
   public static String gsPluginAcquireLock = "Acquiring lock to upload the plugin data for: ";
   public static String gsPluginUpload = "Uploading data for the plugin: ";
   public static String gsPluginUploadSuccess = "Successfully uploaded plugin data for: ";
   public static String gsErrPluginJsonFilePathNotExists = "Plugin json file path not exists : ";
   public static String gsErrPluginAlreadyExists =  "Plugin name already exists : ";
   public static String gsErrPluginNotExists =  "Plugin not exists : ";
   /**
    * Has no trailing separator, so it reads as a complete sentence by itself.
    */
   public static String gsErrPluginValidationFailed = "Plugin data validation failed";
   public static String gsErrFailedCreatePlugin =  "Failed to create plugin : ";
   public static String gsErrFailedDeletePlugin = "Failed to delete plugin : ";
   public static String gsErrFailedUpdatePlugin = "Failed to update plugin : ";
   /**
    * Begins with a leading space and ends with a period, so it reads as a complete sentence that
    * can also follow other text.
    */
   public static String gsErrUpdateInProgress = " Update to plugin json is in progress, failed to get access to plugin json.";
   public static String gsErrUpdateJsonFailed = "Updating plugin json failed.";
}
