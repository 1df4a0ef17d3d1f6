/*
 * Serves the vAPI observability settings operations by sending named requests through an rlang
 * UriExecutor taken from RlangHelper and handed back in a finally block. Single-key lookups and
 * updates pass the key escaped in a JSON array, and the key jmxpassword is refused with NotFound
 * before any request is made. Replies are JSON text: Gson extracts a single value or the key
 * names, while the full settings listing is returned unparsed. Errors from the request step are
 * reported through the AsyncContext with localized messages from MessageConstants keys.
 */
package com.vmware.observability.vapi.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.appliance.observability.internal.SettingsProvider;
import com.vmware.observability.common.RlangHelper;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.ResourceBundleImpl;
import com.vmware.rlang.common.Enums;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.errors.NotFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The implementation class for the vAPI package
 * <code>com.vmware.appliance.observability.settings</code>.
 */
public class SettingsProviderImpl implements SettingsProvider {
    //Member Variable
    private ResourceBundle moMsgBundle;
    private StringFormatTemplateFormatter moFormatter;
    private JsonParser moJsonParser;
    private RlangHelper moRlangHelper;
    private LocalizableMessageFactory moMsgFactory;
    private Log moLogger;

    /**
     * Builds its own message bundle, formatter, factory and parser, and takes the executor source
     * from RlangHelper.getInstance().
     */
    public SettingsProviderImpl() throws Exception {
        //initialize member variables
        this.moMsgBundle = new ResourceBundleImpl();
        this.moFormatter = new StringFormatTemplateFormatter();
        this.moMsgFactory = new LocalizableMessageFactory(this.moMsgBundle, this.moFormatter);
        this.moJsonParser = new JsonParser();
        this.moRlangHelper = RlangHelper.getInstance();
        this.moLogger = LogFactory.getLog(SettingsProviderImpl.class);
    }

    /**
     * Returns the value of one setting. The key must be non-null, because equals is called on it
     * before the try.
     */
    @Override
    public void get(String key, AsyncContext<String> asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(String.format(MessageConstants.gsSettingsGetRequest, key));
        }

        // This key is answered with NotFound and never reaches the executor. The same refusal
        // applies in update.
        if (key.equals("jmxpassword")) {
            this.moLogger.warn(String.format(MessageConstants.gsKeyNotSupportedMessage, key));
            NotFound err = new NotFound(Arrays.asList(this.moMsgFactory.getLocalizableMessage(
                    MessageConstants.gsKeyNotSupport, new String[] {key})), null);
            asyncContext.setError(err);
            return;
        } else {
            String resultJson = null;
            UriExecutor uriExecutor = null;
            try {
                // The key log"level, for example, becomes the data ["log\"level"].
                String data = String.format("[\"%s\"]", escapeJson(key));
                uriExecutor = this.moRlangHelper.acquireExecutor();
                resultJson = uriExecutor.processRequest("getObservabilitySettings", data,
                        "1", Enums.geDefinitionType.get);
            } catch (Exception e) {
                this.moLogger.error(e.getMessage(), e);
                RuntimeException err = new com.vmware.vapi.std.errors.Error(
                        Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                                new String[] {e.getLocalizedMessage()})),
                                null);
                asyncContext.setError(err);
                return;
            } finally {
                if (uriExecutor != null) {
                    this.moRlangHelper.releaseExecutor(uriExecutor);
                }
            }

            // Unlike getSettings, an empty reply for a single key is an error (NotFound) rather
            // than a null result.
            if (resultJson == null || resultJson.isEmpty()) {
                this.moLogger.error(MessageConstants.gsNoDataRetrieved);
                NotFound err = new NotFound(Arrays.asList(this.moMsgFactory.getLocalizableMessage(
                        MessageConstants.gsKeyNoData,
                        new String[0])), null);
                asyncContext.setError(err);
            } else {
                // Only the value field of the first returned object is used.
                asyncContext.setResult(this.getValue(resultJson));
            }
        }
    }

    /**
     * Returns the backend's full settings JSON text as it arrives, without parsing. An empty or
     * null reply becomes a null result with only a warning.
     */
    @Override
    public void getSettings(AsyncContext<String> asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsSettingsListRequest);
        }

        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            uriExecutor = this.moRlangHelper.acquireExecutor();
            resultJson = uriExecutor.processRequest("listObservabilitySettings", "[]",
                    "1", Enums.geDefinitionType.get);
        } catch (Exception e) {
            this.moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(
                    Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                            new String[] {e.getLocalizedMessage()})),
                            null);
            asyncContext.setError(err);
            return;
        } finally {
            if (uriExecutor != null) {
                this.moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        if (resultJson == null || resultJson.isEmpty()) {
            this.moLogger.warn(MessageConstants.gsNoDataRetrieved);
            asyncContext.setResult(null);
        } else {
            asyncContext.setResult(resultJson);
        }
    }

    /**
     * Sends listObservabilityKeys and turns the reply into a list of key names. An empty or null
     * reply gives an empty list rather than an error.
     */
    @Override
    public void getKeys(AsyncContext<List<String>> asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsKeysListRequest);
        }

        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            uriExecutor = this.moRlangHelper.acquireExecutor();
            resultJson = uriExecutor.processRequest("listObservabilityKeys", "[]",
                    "1", Enums.geDefinitionType.get);
        } catch (Exception e) {
            this.moLogger.error(e.getMessage(), e);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(
                    Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                            new String[] {e.getLocalizedMessage()})),
                            null);
            asyncContext.setError(err);
            return;
        } finally {
            if (uriExecutor != null) {
                this.moRlangHelper.releaseExecutor(uriExecutor);
            }
        }

        if (resultJson == null || resultJson.isEmpty()) {
            this.moLogger.warn(MessageConstants.gsNoDataRetrieved);
            asyncContext.setResult(new ArrayList<>(0));
        } else {
            asyncContext.setResult(this.toList(resultJson));
        }
    }

    /**
     * The value check runs before the key check, so an empty or null value is rejected with a
     * generic Error even for jmxpassword. Once the value passes, the key must be non-null because
     * equals is called on it.
     */
    @Override
    public void update(String key, String value, AsyncContext<Void> asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(String.format(MessageConstants.gsSettingsUpdateRequest, key, value));
        }

        if (value == null || value.isEmpty()) {
            this.moLogger.error(MessageConstants.gsErrEmptyValue);
            RuntimeException err = new com.vmware.vapi.std.errors.Error(
                    Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                            new String[] {MessageConstants.gsErrEmptyValue})),
                            null);
            asyncContext.setError(err);
            return;
        }
        if (key.equals("jmxpassword")) {
            this.moLogger.warn(String.format(MessageConstants.gsKeyNotSupportedMessage, key));
            NotFound err = new NotFound(Arrays.asList(this.moMsgFactory.getLocalizableMessage(
                    MessageConstants.gsKeyNotSupport, new String[] {key})), null);
            asyncContext.setError(err);
            return;
        } else {
            String patchStatus = null;
            UriExecutor uriExecutor = null;
            try {
                // The value comes before the key in the array; key level with value a"b gives
                // ["a\"b","level"].
                String data = String.format("[\"%s\",\"%s\"]", escapeJson(value), escapeJson(key));
                uriExecutor = this.moRlangHelper.acquireExecutor();
                patchStatus = uriExecutor.processRequest("updateObservabilitySettings", data,
                        "1", Enums.geDefinitionType.patch);
            } catch (Exception e) {
                this.moLogger.error(e.getMessage(), e);
                RuntimeException err = new com.vmware.vapi.std.errors.Error(
                        Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                                new String[] {e.getLocalizedMessage()})),
                                null);
                asyncContext.setError(err);
                return;
            } finally {
                if (uriExecutor != null) {
                    this.moRlangHelper.releaseExecutor(uriExecutor);
                }
            }

            // Only a reply reading true in any letter case counts as success. Anything else,
            // including null, is reported as a failed update that names the key.
            if (patchStatus == null || !Boolean.valueOf(patchStatus)) {
                this.moLogger.error(String.format(MessageConstants.gsErrFailedSettingUpdate, key));
                com.vmware.vapi.std.errors.Error error = new com.vmware.vapi.std.errors.Error(
                        Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail,
                                new String[] {String.format(MessageConstants.gsErrFailedSettingUpdate, key)})),
                                null);
                asyncContext.setError(error);
            } else {
                asyncContext.setResult(null);
            }
        }
    }

    /**
     * The function is used to convert the settings key information provided in the
     * json format to a list of string
     *
     * @param resultJson
     *        Settings key information in json format.
     *        {name: key}
     *
     * @return the list of Keys
     */
    private List<String> toList(String resultJson) {
        // Every element must be an object with a name field, and other fields are not read. An
        // empty array gives an empty list.
        List<String> resultList = new ArrayList<>();
        JsonArray jsonElements = this.moJsonParser.parse(resultJson).getAsJsonArray();
        Iterator<JsonElement> itr = jsonElements.iterator();
        while (itr.hasNext()) {
            JsonElement ele = itr.next();
            JsonObject jsonObject = ele.getAsJsonObject();
            resultList.add(jsonObject.get("name").getAsString());
        }

        return resultList;
    }

    /**
     * The function is used to return the value of particular setting key.
     *
     * @param resultJson
     *        settings information in json {name: key, value: key value}
     *
     * @return the key value
     */
    private String getValue(String resultJson) {
        // The reply must be a non-empty array whose first object has a value field. An empty array
        // makes get(0) throw IndexOutOfBoundsException.
        JsonArray jsonElements = this.moJsonParser.parse(resultJson).getAsJsonArray();
        JsonObject jsonObject = jsonElements.get(0).getAsJsonObject();
        return jsonObject.get("value").getAsString();
    }

    // Escapes a value so it stays a single quoted JSON string in the request data.
    private static String escapeJson(String value) {
        // Quotes and backslashes are the only characters changed. Handling backslashes first keeps
        // the backslash inserted for a quote from being doubled, so C:\x"y becomes C:\\x\"y.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
