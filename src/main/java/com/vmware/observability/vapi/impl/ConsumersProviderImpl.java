/*
 * Serves list, get, create, delete and update requests for consumers by packing the arguments into
 * a JSON array of strings, borrowing a UriExecutor from the shared RlangHelper, running the named
 * request, and returning the executor in a finally block. Read results come back as JSON and are
 * mapped to Summary or Info objects; write results come back as a boolean string. Each path ends
 * by calling setResult or setError on the AsyncContext, with errors built as localized messages
 * from the resource bundle. Unknown statuses are rejected with InvalidRequest before any executor
 * is borrowed.
 */
package com.vmware.observability.vapi.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vmware.appliance.observability.ConsumersProvider;
import com.vmware.appliance.observability.ConsumersTypes;
import com.vmware.observability.common.RlangHelper;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.ResourceBundleImpl;
import com.vmware.rlang.common.Enums;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsumersProviderImpl implements ConsumersProvider  {
    private ResourceBundle                  moMsgBundle;
    private StringFormatTemplateFormatter   moFormatter;
    private JsonParser                      moJsonParser;
    private RlangHelper                     moRlangHelper;
    private LocalizableMessageFactory       moMsgFactory;
    private Log                             moLogger;

    /**
     * The message factory pairs the bundle with the formatter, so each gsKey constant plus its
     * arguments becomes a localized message for the error objects.
     */
    public ConsumersProviderImpl() throws Exception {
        moMsgBundle = new ResourceBundleImpl();
        moFormatter = new StringFormatTemplateFormatter();
        moMsgFactory = new LocalizableMessageFactory(moMsgBundle, moFormatter);
        moJsonParser = new JsonParser();
        moRlangHelper = RlangHelper.getInstance();
        moLogger = LogFactory.getLog(ConsumersProviderImpl.class);
    }

    @Override
    public void list(AsyncContext<List<ConsumersTypes.Summary>> asyncContext) {
        if(moLogger.isDebugEnabled()) {
            moLogger.debug(MessageConstants.gsConsumerListRequest);
        }

        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            uriExecutor = moRlangHelper.acquireExecutor();
            // "[]" is an empty argument array, since listing takes no parameters.
            resultJson = uriExecutor.processRequest("listConsumers", "[]", "1", Enums.geDefinitionType.get);
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, e.getLocalizedMessage())), null);
            asyncContext.setError(err);
            return;
        }
        finally {
            // Releasing in finally returns the executor on success and on failure; if
            // acquireExecutor itself threw, the variable is still null and nothing is released.
            if(uriExecutor != null) {
                moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        // An empty or null result yields an empty list rather than an error, unlike get, which
        // answers NotFound.
        if(resultJson != null && !resultJson.isEmpty()) {
            // toConsumersSummary runs outside the try, so a parse failure here propagates out of
            // list instead of becoming an error on the context.
            asyncContext.setResult(toConsumersSummary(resultJson));
        } else {
            moLogger.warn(MessageConstants.gsNoDataRetrieved);
            asyncContext.setResult(new ArrayList<ConsumersTypes.Summary>(0));
        }
    }

    @Override
    public void get(String consumerName, AsyncContext<ConsumersTypes.Info> asyncContext) {
        if(moLogger.isDebugEnabled()) {
            moLogger.debug(String.format(MessageConstants.gsConsumerGetRequest, consumerName));
        }

        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            String data = toJsonArray(consumerName);
            uriExecutor = moRlangHelper.acquireExecutor();
            resultJson = uriExecutor.processRequest("getConsumer", data, "1", Enums.geDefinitionType.get);
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, e.getLocalizedMessage())), null);
            asyncContext.setError(err);
            return;
        }
        finally {
            if(uriExecutor != null) {
                moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        // No data for a named consumer is reported as NotFound rather than as an empty Info.
        if(resultJson != null && !resultJson.isEmpty()) {
            asyncContext.setResult(toConsumerInfo(resultJson));
        } else {
            moLogger.error(MessageConstants.gsNoDataRetrieved);
            NotFound err = new NotFound(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyNoData)), null);
            asyncContext.setError(err);
        }
    }

    @Override
    public void create(ConsumersTypes.CreateSpec consumerSpec, AsyncContext asyncContext) {
        if(moLogger.isDebugEnabled()) {
            moLogger.debug(String.format(MessageConstants.gsConsumerCreateRequest, consumerSpec.getName()));
        }

        ConsumersTypes.Status status = consumerSpec.getStatus();
        // A null status passes this check and then fails at status.name() inside the try below, so
        // it ends as a generic Error rather than InvalidRequest.
        if(status != null && status.isUnknown()) {
            LocalizableMessage             localErrInvalidStatus;

            moLogger.error(String.format(MessageConstants.gsErrInvalidStatus, status.name()));
            localErrInvalidStatus = moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyInvalidStatus, status.name());
            InvalidRequest err = new InvalidRequest(Arrays.asList(localErrInvalidStatus), null);
            asyncContext.setError(err);
            return;
        }

        String success = null;
        UriExecutor uriExecutor = null;
        try {
            // EnumStatus must have a constant for every status name. This runs inside the try, so a
            // missing name sets an error instead of throwing to the caller.
            int statusInt = com.vmware.observability.vapi.Enums.EnumStatus.valueOf(status.name()).getValue();
            // The name comes first here, unlike update, where it is last; for example, name c1,
            // topics [a, b] and a status whose value is 1 give ["c1","a,b","1","root"].
            String data = toJsonArray(consumerSpec.getName(),
                    String.join(",", consumerSpec.getTopics()), statusInt, "root");
            uriExecutor = moRlangHelper.acquireExecutor();
            success = uriExecutor.processRequest("createConsumer", data, "1", Enums.geDefinitionType.put);
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, e.getLocalizedMessage())), null);
            asyncContext.setError(err);
            return;
        }
        finally {
            if(uriExecutor != null) {
                moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        // Boolean.valueOf is true only for the text true in any letter case; "false", "1" or any
        // other text takes the failure branch.
        if(success != null && Boolean.valueOf(success)) {
            asyncContext.setResult(null);
        } else {
            moLogger.error(MessageConstants.gsErrFailedCreateConsumer);
            com.vmware.vapi.std.errors.Error error =
                    new com.vmware.vapi.std.errors.Error(
                            Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail, MessageConstants.gsErrFailedCreateConsumer)), null);
            asyncContext.setError(error);
        }
    }

    @Override
    public void delete(String consumerName, AsyncContext asyncContext) {
        if(moLogger.isDebugEnabled()) {
            moLogger.debug(String.format(MessageConstants.gsConsumerDeleteRequest, consumerName));
        }

        String success = null;
        UriExecutor uriExecutor = null;
        try {
            String data = toJsonArray(consumerName);
            uriExecutor = moRlangHelper.acquireExecutor();
            success = uriExecutor.processRequest("deleteConsumer", data, "1", Enums.geDefinitionType.delete);
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, e.getLocalizedMessage())), null);
            asyncContext.setError(err);
            return;
        }
        finally {
            if(uriExecutor != null) {
                moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        if(success != null && Boolean.valueOf(success)) {
            asyncContext.setResult(null);
        } else {
            moLogger.error(String.format(MessageConstants.gsErrFailedDeleteConsumer, consumerName));
            com.vmware.vapi.std.errors.Error error =
                    new com.vmware.vapi.std.errors.Error(
                            Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail, String.format(MessageConstants.gsErrFailedDeleteConsumer, consumerName))), null);
            asyncContext.setError(error);
        }
    }

    @Override
    public void update(String consumerName, ConsumersTypes.UpdateSpec consumerSpec, AsyncContext asyncContext) {
        if(moLogger.isDebugEnabled()) {
            moLogger.debug(String.format(MessageConstants.gsConsumerUpdateRequest, consumerName));
        }

        String success = null;
        UriExecutor uriExecutor = null;
        try {
            ConsumersTypes.Status status = consumerSpec.getStatus();
            List<String> topics = consumerSpec.getTopics();

            // The return below still runs the finally block, but no executor has been borrowed
            // yet, so nothing is released.
            if(status != null && status.isUnknown()) {
                moLogger.error(String.format(MessageConstants.gsErrInvalidStatus, status.name()));
                LocalizableMessage localErrInvalidStatus = moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyInvalidStatus, status.name());
                InvalidRequest err = new InvalidRequest(Arrays.asList(localErrInvalidStatus), null);
                asyncContext.setError(err);
                return;
            }

            // One executor is borrowed before branching and serves whichever of the three requests
            // is chosen.
            uriExecutor = moRlangHelper.acquireExecutor();
            // Both fields set uses updateConsumer, topics alone uses updateConsumerTopics, and
            // otherwise only the status is sent, with the consumer name always as the last
            // argument.
            if (status != null && topics != null) {
                int statusInt = com.vmware.observability.vapi.Enums.EnumStatus.valueOf(status.name()).getValue();
                String data = toJsonArray(String.join(
                        ",", topics), statusInt, "root", consumerName);
                success = uriExecutor.processRequest(
                        "updateConsumer", data, "1", Enums.geDefinitionType.patch);

            } else if (topics != null) {
                String data = toJsonArray(String.join(
                        ",", topics), "root", consumerName);
                success = uriExecutor.processRequest(
                        "updateConsumerTopics", data, "1", Enums.geDefinitionType.patch);
            } else {
                int statusInt = com.vmware.observability.vapi.Enums.EnumStatus.valueOf(status.name()).getValue();
                String data = toJsonArray(statusInt, "root", consumerName);
                success = uriExecutor.processRequest(
                        "updateConsumerStatus", data, "1", Enums.geDefinitionType.patch);
            }
        } catch (Exception e) {
            moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, e.getLocalizedMessage())), null);
            asyncContext.setError(err);
            return;
        }
        finally {
            if(uriExecutor != null) {
                moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        if(success != null && Boolean.valueOf(success)) {
            asyncContext.setResult(null);
        } else {
            moLogger.error(String.format(MessageConstants.gsErrFailedUpdateConsumer, consumerName));
            com.vmware.vapi.std.errors.Error error =
                    new com.vmware.vapi.std.errors.Error(
                            Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail, String.format(MessageConstants.gsErrFailedUpdateConsumer, consumerName))), null);
            asyncContext.setError(error);
        }
    }

    // builds the request arguments as a JSON array of strings, escaping each value
    private static String toJsonArray(Object... values) {
        // Every value goes through String.valueOf, so ints become digit strings and a null becomes
        // the text null; for example, ("a,b", 2, "root", "c1") gives ["a,b","2","root","c1"].
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(new JsonPrimitive(String.valueOf(value)));
        }
        return array.toString();
    }

    private List<ConsumersTypes.Summary> toConsumersSummary(String resultJson) {
        List<ConsumersTypes.Summary> list = new ArrayList<>();
        // Expects an array of objects, each with name, topics and status members; a missing member
        // makes get() return null and the following call throw.
        JsonArray jsonElements = moJsonParser.parse(resultJson).getAsJsonArray();

        for(JsonElement element: jsonElements) {
            JsonObject jsonObject = element.getAsJsonObject();
            ConsumersTypes.Summary consumer = new ConsumersTypes.Summary();

            consumer.setName(jsonObject.get("name").getAsString());

            List<String> topics = new ArrayList<>();
            String topicsStr = jsonObject.get("topics").getAsString();
            // split drops trailing empty strings, and an empty topics string is skipped so it
            // yields no topics: "a,b" gives [a, b], and "" gives [].
            if(!topicsStr.isEmpty()) {
                topics.addAll(Arrays.asList(topicsStr.split(",")));
            }
            consumer.setTopics(topics);

            // The status number indexes EnumStatus by declaration order, and that constant's name
            // is looked up in ConsumersTypes.Status; an index outside the array throws
            // ArrayIndexOutOfBoundsException.
            int statusInt = jsonObject.get("status").getAsInt();
            consumer.setStatus(com.vmware.appliance.observability.ConsumersTypes.Status.valueOf(
                    com.vmware.observability.vapi.Enums.EnumStatus.values()[statusInt].name()));

            list.add(consumer);
        }
        return list;
    }

    private ConsumersTypes.Info toConsumerInfo(String resultJson) {
        JsonArray jsonElements = moJsonParser.parse(resultJson).getAsJsonArray();
        // Only the first array element is read, and an empty array makes get(0) throw; the name is
        // not copied into the Info.
        JsonObject jsonObject = jsonElements.get(0).getAsJsonObject();
        ConsumersTypes.Info consumerInfo = new ConsumersTypes.Info();

        List<String> topics = new ArrayList<>();
        String topicsStr = jsonObject.get("topics").getAsString();
        // As in toConsumersSummary, an empty topics string gives an empty list instead of a list
        // with one empty topic.
        if(!topicsStr.isEmpty()) {
            topics.addAll(Arrays.asList(topicsStr.split(",")));
        }
        consumerInfo.setTopics(topics);

        int statusInt = jsonObject.get("status").getAsInt();
        consumerInfo.setStatus(com.vmware.appliance.observability.ConsumersTypes.Status.valueOf(
                com.vmware.observability.vapi.Enums.EnumStatus.values()[statusInt].name()));

        return consumerInfo;
    }

}
