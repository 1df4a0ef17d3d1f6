/*
 * Serves the vAPI services operations by turning each call into a named request on an rlang
 * UriExecutor and answering through the AsyncContext. Each operation borrows an executor from the
 * RlangHelper instance, packs its arguments into a JSON array string escaped by escapeJson, and
 * hands the executor back in a finally block. Read operations parse the returned JSON text with
 * Gson into Summary or Info objects and map the integer status through EnumStatus. Write
 * operations treat the reply as a boolean string. Failures in the request step are reported with
 * setError rather than thrown, using localized messages built from MessageConstants keys by the
 * message factory.
 */
package com.vmware.observability.vapi.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.appliance.observability.ServicesProvider;
import com.vmware.appliance.observability.ServicesTypes;
import com.vmware.observability.common.RlangHelper;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.ResourceBundleImpl;
import com.vmware.rlang.common.Enums;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotFound;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The implementation class for the vAPI package
 * <code>com.vmware.appliance.observability.services</code>.
 */
public class ServicesProviderImpl implements ServicesProvider {
    // Member Variable
    private ResourceBundle moMsgBundle;
    private StringFormatTemplateFormatter moFormatter;
    private JsonParser moJsonParser;
    private RlangHelper moRlangHelper;
    /**
     * Combines the resource bundle and the formatter so each error can carry a message key plus
     * arguments, such as the exception text for gsKeyError.
     */
    private LocalizableMessageFactory moMsgFactory;
    private Log moLogger;

    /**
     * Builds its own bundle, formatter, factory and JSON parser, but takes the executor source
     * from RlangHelper.getInstance(); construction fails if any of these steps throws.
     */
    public ServicesProviderImpl() throws Exception {
        //initialize member variables
        this.moMsgBundle = new ResourceBundleImpl();
        this.moFormatter = new StringFormatTemplateFormatter();
        this.moMsgFactory = new LocalizableMessageFactory(this.moMsgBundle, this.moFormatter);
        this.moJsonParser = new JsonParser();
        this.moRlangHelper = RlangHelper.getInstance();
        this.moLogger = LogFactory.getLog(ServicesProviderImpl.class);
    }

    /**
     * Lists services by sending listServices with an empty argument array. A null or empty reply
     * is only a warning and yields an empty list, not an error.
     */
    @Override
    public void list(AsyncContext<List<ServicesTypes.Summary>> asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsServiceListRequest);
        }

        // resultJson stays null if the request fails, but the catch returns before it is read, so
        // the check below only sees a null or empty reply from the executor itself.
        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            // The executor is acquired inside the try so that a failure to get one is reported
            // like a request failure. The finally releases it only when acquisition succeeded,
            // which is why it starts as null.
            uriExecutor = this.moRlangHelper.acquireExecutor();
            resultJson = uriExecutor.processRequest("listServices", "[]", "1", Enums.geDefinitionType.get);
        } catch (Exception e) {
            this.moLogger.error(e.getMessage(), e);
            // Any exception from acquiring or running the request becomes a generic vAPI Error
            // carrying the exception's localized message. The return skips result handling, so
            // setResult is not also called.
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
            asyncContext.setResult(this.toServicesSummary(resultJson));
        }
    }

    /**
     * Looks up one service by name. Unlike list, a null or empty reply means nothing was found and
     * is reported as NotFound.
     */
    @Override
    public void get(String serviceName, AsyncContext<ServicesTypes.Info> asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsServiceGetRequest);
        }

        String resultJson = null;
        UriExecutor uriExecutor = null;
        try {
            // Wraps the name as a one-element JSON array; the name my"svc gives the data
            // ["my\"svc"]. A null name prints as the text null inside the quotes.
            String data = String.format("[\"%s\"]", escapeJson(serviceName));
            uriExecutor = this.moRlangHelper.acquireExecutor();
            resultJson = uriExecutor.processRequest("getService", data, "1", Enums.geDefinitionType.get);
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
            NotFound err = new NotFound(Arrays.asList(this.moMsgFactory.getLocalizableMessage(
                    MessageConstants.gsKeyNoData, new String[0])), null);
            asyncContext.setError(err);
        } else {
            // toInfo reads only the first array element, so any further elements in the reply are
            // ignored.
            asyncContext.setResult(this.toInfo(resultJson));
        }
    }

    /**
     * Registers a new service. The status is validated before the binary path, so a request with
     * both problems reports only the status. Both checks run before any executor is acquired.
     */
    @Override
    public void create(ServicesTypes.CreateSpec serviceSpec, AsyncContext asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsServiceCreateRequest);
        }

        String success = null;
        UriExecutor uriExecutor = null;
        try {
            ServicesTypes.Status status = serviceSpec.getStatus();
            String pathToBinary = serviceSpec.getPathToBinary();

            // A status the bindings mark as unknown is rejected with InvalidRequest, with the
            // status name as the message argument.
            if (status != null && status.isUnknown()) {
                this.moLogger.error(String.format(MessageConstants.gsErrInvalidStatus, status.name()));
                InvalidRequest err = new InvalidRequest(Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyInvalidStatus,
                        new String[] {status.name()})), null);
                asyncContext.setError(err);
                return;
            } else if (!this.isBinaryPathExists(pathToBinary)) {
                this.moLogger.error(String.format(MessageConstants.gsErrInvalidPath, pathToBinary));
                InvalidRequest err = new InvalidRequest(Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyInvalidPath,
                        new String[] {pathToBinary})), null);
                asyncContext.setError(err);
                return;
            }

            // Converts the binding status to the integer sent to the backend by matching constant
            // names, so ServicesTypes.Status and EnumStatus must use the same names.
            int statusInt = com.vmware.observability.vapi.Enums.EnumStatus.valueOf(status.name()).getValue();
            // Sends twelve positional values, all as quoted strings: the escaped name and path,
            // four empty strings, -1 twice as the text "-1", the STOPPED state as rendered by %s,
            // the status integer, the literal root and a final empty string. No field names are
            // sent, so only their order tells them apart.
            String data = String.format("[\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"]",
                    escapeJson(serviceSpec.getName()), escapeJson(pathToBinary), "", "", "", "", -1, -1,
                    ServicesTypes.State.STOPPED, statusInt, "root", "");

            uriExecutor = this.moRlangHelper.acquireExecutor();
            success = uriExecutor.processRequest("createService", data, "1", Enums.geDefinitionType.put);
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

        // Boolean.valueOf is true only for the text true in any letter case. A reply such as 1,
        // yes or an empty string therefore counts as a failed registration.
        if (success == null || !Boolean.valueOf(success)) {
            this.moLogger.error(MessageConstants.gsErrFailedServiceRegister);
            com.vmware.vapi.std.errors.Error error = new com.vmware.vapi.std.errors.Error(
                    Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail,
                            new String[] {MessageConstants.gsErrFailedServiceRegister})),
                    null);
            asyncContext.setError(error);
        } else {
            // The call completes successfully with a null result, as no value is returned.
            asyncContext.setResult(null);
        }
    }

    /**
     * Removes a service by name, sending a one-element array with the delete definition type.
     * Success follows the same true-text rule as create.
     */
    @Override
    public void delete(String serviceName, AsyncContext asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsServiceDeleteRequest);
        }

        String success = null;
        UriExecutor uriExecutor = null;
        try {
            String data = String.format("[\"%s\"]", escapeJson(serviceName));
            uriExecutor = this.moRlangHelper.acquireExecutor();
            success = uriExecutor.processRequest("deleteService", data, "1", Enums.geDefinitionType.delete);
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

        if (success == null || !Boolean.valueOf(success)) {
            // The message with the service name filled in is both logged and passed as the
            // argument of the gsKeyFail message.
            this.moLogger.error(String.format(MessageConstants.gsErrFailedServiceUnRegister, serviceName));
            com.vmware.vapi.std.errors.Error error = new com.vmware.vapi.std.errors.Error(
                    Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail,
                            new String[] {String.format(MessageConstants.gsErrFailedServiceUnRegister, serviceName)})),
                    null);
            asyncContext.setError(error);
        } else {
            asyncContext.setResult(null);
        }
    }

    /**
     * Changes only the status of a service. The same unknown-status check as create applies, but
     * there is no path check.
     */
    @Override
    public void update(String serviceName, ServicesTypes.Status status, AsyncContext asyncContext) {
        if (this.moLogger.isDebugEnabled()) {
            this.moLogger.debug(MessageConstants.gsServiceUpdateRequest);
        }

        String success = null;
        UriExecutor uriExecutor = null;
        try {
            if (status != null && status.isUnknown()) {
                this.moLogger.error(String.format(MessageConstants.gsErrInvalidStatus, status.name()));
                InvalidRequest err = new InvalidRequest(Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyInvalidStatus,
                        new String[] {status.name()})), null);
                asyncContext.setError(err);
                return;
            }

            int statusInt = com.vmware.observability.vapi.Enums.EnumStatus.valueOf(status.name()).getValue();
            // The argument order is the status integer, the literal root, then the escaped name.
            // The integer is quoted like the others, so a status value of 2 goes out as "2".
            String statusData = String.format("[\"%s\",\"%s\",\"%s\"]", statusInt, "root", escapeJson(serviceName));
            uriExecutor = this.moRlangHelper.acquireExecutor();
            success = uriExecutor.processRequest("updateServiceStatus", statusData, "1", Enums.geDefinitionType.patch);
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

        if (success == null || !Boolean.valueOf(success)) {
            this.moLogger.error(String.format(MessageConstants.gsErrFailedServiceUpdate, serviceName));
            com.vmware.vapi.std.errors.Error error = new com.vmware.vapi.std.errors.Error(
                    Arrays.asList(this.moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyFail,
                            new String[] {String.format(MessageConstants.gsErrFailedServiceUpdate, serviceName)})),
                    null);
            asyncContext.setError(error);
        } else {
            asyncContext.setResult(null);
        }
    }

    /**
     * The function is used to convert the services information provided in the
     * json format to a list of {@link ServicesTypes.Summary}
     *
     * @param resultJson
     *        Services information in json format, an array of objects with
     *        the fields name, pathtobinary, state and status.
     *
     * @return the list of Services
     */
    private List<ServicesTypes.Summary> toServicesSummary(String resultJson) {
        // Each array element must be an object with name, pathtobinary, state and status. A
        // missing field makes get return null, and the following getAsString or getAsInt call
        // throws NullPointerException. An empty array gives an empty list.
        List<ServicesTypes.Summary> list = new ArrayList<>();
        JsonArray jsonElements = this.moJsonParser.parse(resultJson).getAsJsonArray();
        Iterator<JsonElement> itr = jsonElements.iterator();
        while (itr.hasNext()) {
            JsonElement ele = itr.next();
            JsonObject jsonObject = ele.getAsJsonObject();

            ServicesTypes.Summary service = new ServicesTypes.Summary();
            service.setName(jsonObject.get("name").getAsString());
            service.setPathToBinary(jsonObject.get("pathtobinary").getAsString());
            service.setState(ServicesTypes.State.valueOf(jsonObject.get("state").getAsString()));
            int statusInt = jsonObject.get("status").getAsInt();
            // The status integer is used as a position in the EnumStatus.values() array, while
            // create and update send getValue() results. Reading back the same status therefore
            // depends on those values matching the positions. A number outside the array throws
            // ArrayIndexOutOfBoundsException.
            service.setStatus(ServicesTypes.Status.valueOf(com.vmware.observability.vapi.Enums.EnumStatus.values()[statusInt].name()));
            list.add(service);
        }
        return list;
    }

    /**
     * The function is used to extract the service information from json
     * and convert it to an {@link ServicesTypes.Info}
     *
     * @param resultJson
     *        Service information in json format, an array whose first object
     *        has the fields pathtobinary, state and status.
     *
     * @return the service information Info
     */
    private ServicesTypes.Info toInfo(String resultJson) {
        // Expects a non-empty array; an empty one makes get(0) throw IndexOutOfBoundsException.
        // The name field is not read here.
        JsonArray jsonElements = this.moJsonParser.parse(resultJson).getAsJsonArray();
        JsonObject jsonObject = jsonElements.get(0).getAsJsonObject();

        ServicesTypes.Info serviceInfo = new ServicesTypes.Info();
        serviceInfo.setPathToBinary(jsonObject.get("pathtobinary").getAsString());
        serviceInfo.setState(ServicesTypes.State.valueOf(jsonObject.get("state").getAsString()));
        int statusInt = jsonObject.get("status").getAsInt();
        // Decodes the status by position in the same way as toServicesSummary.
        serviceInfo.setStatus(ServicesTypes.Status.valueOf(com.vmware.observability.vapi.Enums.EnumStatus.values()[statusInt].name()));

        return serviceInfo;
    }

    /**
     * The function is used to check the binary of the service exists or not.
     *
     * @param pathStr  the path of the binary given by user
     * @return true if binary exists else false
     */
    private boolean isBinaryPathExists(String pathStr) {
        // Files.exists follows symbolic links by default, so a link to a regular file passes. A
        // missing path, a directory, or a file whose existence cannot be determined all give
        // false.
        Path path = Paths.get(pathStr);
        return Files.exists(path) && !Files.isDirectory(path);
    }

    // Escapes a value so it stays a single quoted JSON string in the request data.
    private static String escapeJson(String value) {
        // Doubles backslashes before escaping quotes, so the backslash put in front of each quote
        // is not doubled again. For the input a\"b the output is a\\\"b. Null stays null and later
        // prints as the text null in String.format.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
