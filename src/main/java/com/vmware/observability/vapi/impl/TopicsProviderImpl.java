/*
 * Serves the topic list call: it borrows a shared rlang executor, runs the "listTopics" request,
 * and turns the returned JSON array into topic summaries for the async context. The executor is
 * handed back in a finally block, request failures become a localized vAPI Error, and a null or
 * empty reply yields an empty list. JSON parsing happens only after a reply has been received.
 */
package com.vmware.observability.vapi.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.appliance.observability.TopicsProvider;
import com.vmware.appliance.observability.TopicsTypes;
import com.vmware.observability.common.RlangHelper;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.ResourceBundleImpl;
import com.vmware.rlang.common.Enums;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of TopicsProvider interface to return
 * the list of topics.
 *
 */
public class TopicsProviderImpl implements TopicsProvider {
    private ResourceBundle moMsgBundle;
    private StringFormatTemplateFormatter moFormatter;
    private LocalizableMessageFactory moMsgFactory;
    private JsonParser moJsonParser;
    private RlangHelper moRlangHelper;
    private Log moLogger;

    /**
     * Builds the localized-message factory from the bundle and formatter, so those two must be set
     * before it. The rlang helper comes from its getInstance accessor and is not created here.
     */
    public TopicsProviderImpl() throws Exception {
        moMsgBundle = new ResourceBundleImpl();
        moFormatter = new StringFormatTemplateFormatter();
        moMsgFactory = new LocalizableMessageFactory(moMsgBundle, moFormatter);
        moJsonParser = new JsonParser();
        moRlangHelper = RlangHelper.getInstance();
        moLogger = LogFactory.getLog(TopicsProviderImpl.class);
    }

    @Override
    public void list(AsyncContext<List<TopicsTypes.Summary>> asyncContext) {
        if (moLogger.isDebugEnabled()) {
            moLogger.debug(MessageConstants.gsTopicsListRequest);
        }
        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            // The executor is borrowed from the helper, so the finally block below must release
            // it. The null check there covers a failure inside acquireExecutor itself.
            uriExecutor = moRlangHelper.acquireExecutor();
            resultJson = uriExecutor.processRequest(
                    "listTopics",
                    "[]",
                    "1", Enums.geDefinitionType.get);
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            // The exception's localized text fills the gsKeyError message, and the call ends with
            // setError instead of a result.
            RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, new String[] { e.getLocalizedMessage() })), null);
            asyncContext.setError(err);
            return;
        } finally {
            if (uriExecutor != null) {
                moRlangHelper.releaseExecutor(uriExecutor);
            }
        }
        if (resultJson == null || resultJson.isEmpty()) {
            moLogger.warn(MessageConstants.gsNoDataRetrieved);
            asyncContext.setResult(new ArrayList<>(0));
        } else {
            // Conversion runs outside the try, so a malformed reply is not wrapped into the Error
            // above.
            asyncContext.setResult(toTopicsSummary(resultJson));
        }
    }

    /**
     * Expects a JSON array of objects, each with string fields name, description and metrics. A
     * missing key makes get return null and the conversion fail. The output keeps the array order.
     */
    private List<TopicsTypes.Summary> toTopicsSummary(String fsJsonStr) {
        List<TopicsTypes.Summary> sortedList = new ArrayList<>();
        JsonElement jsonElement = moJsonParser.parse(fsJsonStr);
        JsonArray jsonArray = jsonElement.getAsJsonArray();
        Iterator<JsonElement> iter = jsonArray.iterator();
        while (iter.hasNext()) {
            JsonObject jsonObject = iter.next().getAsJsonObject();
            TopicsTypes.Summary summary = new TopicsTypes.Summary();
            summary.setName(jsonObject.get("name").getAsString());
            summary.setDesc(jsonObject.get("description").getAsString());
            List<String> metrics = new ArrayList<>();
            String metricsStr = jsonObject.get("metrics").getAsString();
            // Metrics arrive as one comma-separated string with no trimming. "cpu,mem" gives
            // ["cpu", "mem"], while "cpu, mem" keeps the leading space on " mem".
            metrics.addAll(Arrays.asList(metricsStr.split(",")));
            summary.setMetrics(metrics);
            sortedList.add(summary);
        }

        return sortedList;
    }
}
