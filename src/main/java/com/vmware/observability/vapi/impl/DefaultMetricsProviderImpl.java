/*
 * Serves the default-metrics list, get and update operations by forwarding each request to a
 * UriExecutor and turning the JSON text it returns into binding types. Each operation that reaches
 * the provider gets an executor from RlangHelper, calls processRequest with an operation name, a
 * JSON array of string arguments, "1" and a definition type, then hands the executor back in a
 * finally block. Failures while calling the provider reach the caller through the async context as
 * an Error whose localized message comes from the shared message factory. Numeric statuses in
 * replies are mapped to the binding Status enum through the local EnumStatus by constant name.
 */
package com.vmware.observability.vapi.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vmware.appliance.observability.DefaultMetricsProvider;
import com.vmware.appliance.observability.DefaultMetricsTypes;
import com.vmware.observability.common.RlangHelper;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.ResourceBundleImpl;
import com.vmware.rlang.common.Enums;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The implementation of interface com.vmware.appliance.observability.DefaultMetricsProvider.
 *
 */
public class DefaultMetricsProviderImpl implements DefaultMetricsProvider {

   private ResourceBundle moMsgBundle;
   private StringFormatTemplateFormatter moFormatter;
   private LocalizableMessageFactory moMsgFactory;
   private RlangHelper moRlangHelper;
   private JsonParser moJsonParser;
   private Log moLogger;

   /**
    * Constructor.
    */
   public DefaultMetricsProviderImpl() throws Exception {
      super();
      moMsgBundle = new ResourceBundleImpl();
      moFormatter = new StringFormatTemplateFormatter();
      // Every error path in this class builds its message from this factory, which resolves a key
      // in the bundle and fills in arguments with the formatter.
      moMsgFactory = new LocalizableMessageFactory(moMsgBundle, moFormatter);
      moJsonParser = new JsonParser();
      // One helper instance is shared; each request takes its own executor from it and returns
      // that executor when done.
      moRlangHelper = RlangHelper.getInstance();
      moLogger = LogFactory.getLog(DefaultMetricsProviderImpl.class);
   }

   @Override
   public void list(AsyncContext<List<DefaultMetricsTypes.Summary>> oAsyncContext) {
      if (moLogger.isDebugEnabled()) {
         moLogger.debug(MessageConstants.gsDefaultMetricListRequest);
      }

      String sResultJson = null;
      UriExecutor oUriExecutor = null;
      try {
         // Acquired inside the try so the finally block releases it only if acquisition succeeded;
         // if acquireExecutor throws, oUriExecutor stays null and nothing is released.
         oUriExecutor = moRlangHelper.acquireExecutor();
         // The listing takes no input, so an empty JSON array is sent as the argument list.
         sResultJson = oUriExecutor.processRequest(
                  "listDefaultMetrics", "[]",
                  "1", Enums.geDefinitionType.get);
      }
      catch (Exception err) {
         moLogger.error(err.getMessage(), err);
         Error error = new Error(Arrays.asList(moMsgFactory.getLocalizableMessage(
                  MessageConstants.gsKeyError, new String[] { err.getLocalizedMessage() })), null);
         /* set the Error in the async context */
         oAsyncContext.setError(error);
         // The finally block still runs after this return, so the executor is released before the
         // method exits.
         return;
      }
      finally {
         if (oUriExecutor != null) {
            moRlangHelper.releaseExecutor(oUriExecutor);
         }
      }
      if (sResultJson != null && !sResultJson.isEmpty()) {
         oAsyncContext.setResult(toMetricsSummary(sResultJson));
      }
      else {
         // A null or empty reply is treated as no metrics, not as a failure.
         moLogger.warn(MessageConstants.gsNoDataRetrieved);
         /* Metrics List is empty. To satisfy the response i.e NULL cannot be returned as the result set */
         List<DefaultMetricsTypes.Summary> listSummary = new ArrayList<DefaultMetricsTypes.Summary>(0);
         // An empty list is set because the result may not be null.
         oAsyncContext.setResult(listSummary);
      }
   }

   @Override
   public void get(String sMetric,
            AsyncContext<DefaultMetricsTypes.Info> oAsyncContext) {
      if (moLogger.isDebugEnabled()) {
         moLogger.debug(MessageConstants.gsDefaultMetricGetRequest);
      }

      String sResultJson = null;
      UriExecutor oUriExecutor = null;
      try {
         // A single metric name becomes a one-element array, e.g. "cpu" gives ["cpu"].
         String sData = toJsonArray(sMetric);
         oUriExecutor = moRlangHelper.acquireExecutor();
         sResultJson = oUriExecutor.processRequest(
                  "getDefaultMetric", sData,
                  "1", Enums.geDefinitionType.get);
      }
      catch (Exception err) {
         moLogger.error(err.getMessage(), err);
         Error error = new Error(Arrays.asList(moMsgFactory.getLocalizableMessage(
                  MessageConstants.gsKeyError, new String[] { err.getLocalizedMessage() })), null);
         /* set the Error in the async context */
         oAsyncContext.setError(error);
         return;
      }
      finally {
         if (oUriExecutor != null) {
            moRlangHelper.releaseExecutor(oUriExecutor);
         }
      }
      // Only a non-empty reply is parsed; toInfo reads the first element of the returned array.
      if (sResultJson != null && !sResultJson.isEmpty()) {
         oAsyncContext.setResult(toInfo(sResultJson));
      }
      else {
         moLogger.warn(MessageConstants.gsNoDataRetrieved);
         // A null or empty reply means the metric was not found, so NotFound is set with no
         // message arguments.
         NotFound notFound = new NotFound(Arrays.asList(moMsgFactory.getLocalizableMessage(
                  MessageConstants.gsKeyNoData, new String[] {})), null);
         /* Metrics Get is empty. To satisfy the response i.e NULL cannot be returned as the result set */
         oAsyncContext.setError(notFound);
      }
   }

   @Override
   public void update(String sMetric, DefaultMetricsTypes.Status oStatus,
            AsyncContext oAsyncContext) {
      moLogger.info(MessageConstants.gsDefaultMetricUpdateRequest);

      String sResultJson = null;
      UriExecutor oUriExecutor = null;
      try {
         /* translate Status to API enum */
         if (oStatus != null && oStatus.isUnknown()) {
            // An unknown status is rejected as InvalidRequest before any executor is acquired, so
            // the finally block has nothing to release.
            moLogger.error(String.format(MessageConstants.gsErrInvalidStatus, oStatus.name()));
            InvalidRequest err = new InvalidRequest(Arrays.asList(moMsgFactory
                     .getLocalizableMessage(MessageConstants.gsKeyInvalidStatus,
                              new String[] { oStatus.name() })), null);
            /* set the Error in the async context */
            oAsyncContext.setError(err);
            return;
         }
         // The binding status is matched to the local EnumStatus by constant name, and its
         // getValue() is sent. A null status passes the check above and throws here, so the catch
         // block turns it into a generic Error.
         int iStatus = com.vmware.observability.vapi.Enums.EnumStatus.valueOf(oStatus.name())
                  .getValue();
         // Arguments are sent in the order status value, "root", metric name; e.g. value 1 for
         // metric "cpu" gives ["1","root","cpu"].
         String sData = toJsonArray(String.valueOf(iStatus), "root", sMetric);

         oUriExecutor = moRlangHelper.acquireExecutor();
         // Unlike list and get, this call uses the patch definition type.
         sResultJson = oUriExecutor.processRequest(
                  "updateDefaultMetricStatus", sData,
                  "1", Enums.geDefinitionType.patch);
      }
      catch (Exception err) {
         moLogger.error(err.getMessage(), err);
         Error error = new Error(Arrays.asList(moMsgFactory.getLocalizableMessage(
                  MessageConstants.gsKeyError, new String[] { err.getLocalizedMessage() })), null);
         /* set the Error in the async context */
         oAsyncContext.setError(error);
         return;
      }
      finally {
         if (oUriExecutor != null) {
            moRlangHelper.releaseExecutor(oUriExecutor);
         }
      }

      // Boolean.valueOf is true only for the text "true" in any letter case, so "false", other
      // text or null all lead to the failure branch.
      if(sResultJson != null && Boolean.valueOf(sResultJson)) {
         // A successful update has no return value, so null is the result.
         oAsyncContext.setResult(null);
      }
      else {
         moLogger.error(String.format(MessageConstants.gsErrFailedUpdateDefaultMetric, sMetric));
         Error error = new Error(
                  Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail,
                           new String[] { String.format(
                                    MessageConstants.gsErrFailedUpdateDefaultMetric, sMetric) })),
                  null);
         /* set the Error in the async context */
         oAsyncContext.setError(error);
      }
   }

   /**
    * Every value is stored as a JSON string; a null argument becomes the text "null" because
    * String.valueOf turns it into that text.
    */
   private static String toJsonArray(String... asValues) {
      JsonArray oArray = new JsonArray();
      for (String sValue : asValues) {
         oArray.add(new JsonPrimitive(String.valueOf(sValue)));
      }
      return oArray.toString();
   }

   private List<DefaultMetricsTypes.Summary> toMetricsSummary(String sResultJson) {
      List<DefaultMetricsTypes.Summary> list = new ArrayList<DefaultMetricsTypes.Summary>();
      // The reply must be a JSON array of objects, each with a "name" string and an integer
      // "status".
      JsonArray oJsonElements = moJsonParser.parse(sResultJson).getAsJsonArray();
      for (JsonElement oElement : oJsonElements) {
         JsonObject oJsonObject = oElement.getAsJsonObject();
         DefaultMetricsTypes.Summary metric = new DefaultMetricsTypes.Summary();
         metric.setMetric(oJsonObject.get("name").getAsString());
         int iStatus = oJsonObject.get("status").getAsInt();
         // The integer status is used as a position in EnumStatus.values(), so 0 picks the first
         // constant. That constant's name must also exist in DefaultMetricsTypes.Status. A number
         // outside the array's range throws.
         metric.setStatus(DefaultMetricsTypes.Status.valueOf(com.vmware.observability.vapi.Enums.EnumStatus.values()[iStatus].name()));
         list.add(metric);
      }
      return list;
   }

   private DefaultMetricsTypes.Info toInfo(String sResultJson) {
      // The reply is an array, and only its first object is read; an empty array makes get(0)
      // throw.
      JsonArray oJsonElements = moJsonParser.parse(sResultJson).getAsJsonArray();
      /* utilize the sub element of Array, as that's what is returned by provider */
      JsonObject oJsonObject = oJsonElements.get(0).getAsJsonObject();
      DefaultMetricsTypes.Info info = new DefaultMetricsTypes.Info();
      // The field names are lowercase in the reply, such as "resourcetype" and "valuetype", and
      // each must be present or get(...) returns null and the call fails.
      info.setSource(oJsonObject.get("source").getAsString());
      info.setTopic(oJsonObject.get("topic").getAsString());
      info.setResourceType(oJsonObject.get("resourcetype").getAsString());
      info.setValueType(oJsonObject.get("valuetype").getAsString());
      info.setUnit(oJsonObject.get("unit").getAsString());
      int iStatus = oJsonObject.get("status").getAsInt();
      // Status is mapped by position in the same way as in toMetricsSummary.
      info.setStatus(DefaultMetricsTypes.Status.valueOf(com.vmware.observability.vapi.Enums.EnumStatus.values()[iStatus].name()));
      return info;
   }
}
