/*
 * Serves list, get, create, update and delete requests for plugin entries that live as named
 * members of one JSON object in a file, reporting each result or error through the async context.
 * Reads parse the whole file on every call without locking. Each write validates the entry, then
 * takes an exclusive lock on a sibling ".lck" file, re-reads the file, changes the entry, copies
 * the file to ".bkp", rewrites it and sends a matching request through a URI executor; if the
 * write or the request fails, the backup is copied back. The file paths are resolved from a
 * setting on first use and kept in fields, and the held lock is kept in an instance field between
 * acquiring and releasing it.
 */
package com.vmware.observability.vapi.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.vmware.appliance.observability.internal.PluginsProvider;
import com.vmware.appliance.observability.internal.PluginsTypes;
import com.vmware.observability.common.RlangHelper;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.ResourceBundleImpl;
import com.vmware.rlang.common.Enums;
import com.vmware.rlang.uri.UriExecutor;
import com.vmware.stellar.common.Cache;
import com.vmware.stellar.plugin.PluginValidator;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidRequest;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginsProviderImpl
   implements PluginsProvider
{
   /**
    * Holds the lock from a successful waitAndAcquireLock until releaseLock clears it; null
    * whenever no lock is held. Because it is an instance field, every call on the same instance
    * sees the same value.
    */
   private FileLock moFileLock = null;
   /**
    * Null until readSettings succeeds, and used everywhere as the "paths are resolved" marker;
    * readSettings assigns it last, so once it is non-null the backup and lock paths are set too.
    */
   private String msPluginJsonPath = null;
   /**
    * Backup copy written before each rewrite and copied back when the rewrite or the executor
    * request fails.
    */
   private String msPluginJsonBkpPath = null;
   /**
    * Lock file used only for cross-process exclusion; its contents are never read.
    */
   private String msPluginJsonLckPath = null;

   /**
    * Serializes the merged JSON object and the entries returned by list and get, and parses the
    * info text of create and update specs.
    */
   private Gson moGson;
   private ResourceBundle moMsgBundle;
   private StringFormatTemplateFormatter moFormatter;
   /**
    * Combines the bundle and formatter so every error is sent as a localizable message keyed by a
    * MessageConstants key.
    */
   private LocalizableMessageFactory moMsgFactory;
   private JsonParser moJsonParser;
   private Log moLogger;
   private RlangHelper moRlangHelper;
   /**
    * enum vApiOp
    * implements update operation types.
    */
   private enum vApiOp {
      /**
       * CREATE requires the name to be absent from the file; DELETE and UPDATE require it to be
       * present, and DELETE is the only one that adds no new entry.
       */
      CREATE,
      DELETE,
      UPDATE
   }

   /**
    * Builds the helpers once per instance; no file is touched here, since the paths are resolved
    * lazily on the first read or write.
    */
   public PluginsProviderImpl()
      throws Exception
   {
      super();
      moGson = new Gson();
      moMsgBundle = new ResourceBundleImpl();
      moFormatter = new StringFormatTemplateFormatter();
      moMsgFactory = new LocalizableMessageFactory(moMsgBundle, moFormatter);
      moJsonParser = new JsonParser();
      moLogger = LogFactory.getLog(PluginsProviderImpl.class);
      moRlangHelper = RlangHelper.getInstance();
   }

   /**
    * Resolves the three file paths from the "plugin.json.path" setting, e.g. "/x/plugin.json"
    * gives "/x/plugin.json.bkp" and "/x/plugin.json.lck". If the file does not exist it throws
    * before assigning anything, so the fields stay null and the next request tries again.
    */
   private void readSettings()
      throws Exception
   {
      String sPluginJsonPath = Cache.getInstance().getStellarSetting("plugin.json.path");
      if (!Files.exists(Paths.get(sPluginJsonPath))) {
         throw new Exception(new StringBuilder(MessageConstants.gsErrPluginJsonFilePathNotExists)
                                        .append(sPluginJsonPath)
                                        .toString());
      }
      msPluginJsonBkpPath = sPluginJsonPath + ".bkp";
      msPluginJsonLckPath = sPluginJsonPath + ".lck";
      msPluginJsonPath = sPluginJsonPath;
   }
   /**
    * Service method returns a set of plug-in names from plugin.json file.
    * @param asyncContext AsyncContext instance.
    */
   public void listNames(AsyncContext<List<String>> asyncContext)
   {
      moLogger.info(MessageConstants.gsPluginsListNamesRequest);
      try {
         // Every request parses the file afresh, so edits made outside this class show up without
         // a restart.
         JsonObject jsonObject = readJson();
         Set<String> keys = jsonObject.keySet();
         // An empty top-level object yields an empty list with a warning rather than an error.
         if (keys == null || keys.isEmpty()) {
            moLogger.warn(MessageConstants.gsNoDataRetrieved);
            asyncContext.setResult(new ArrayList<>(0));
            return;
         }
         // The names come out in the parsed object's key order.
         asyncContext.setResult(new ArrayList<>(keys));
      } catch (Exception e) {
         moLogger.error(e.getMessage(), e);
         // Any failure, such as a missing file, a parse error or a top-level value that is not an
         // object, is reported as a generic Error carrying the exception's localized message.
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(
                                             moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, 
                                             e.getLocalizedMessage())),
                                             null);
         asyncContext.setError(err);
      }
   }
   
   /**
    * Service method retrieves plug-ins data from plugin.json
    * @param asyncContext AsyncContext instance.
    */
   public void list(AsyncContext<List<PluginsTypes.Summary>> asyncContext)
   {
      moLogger.info(MessageConstants.gsPluginsListRequest);
      List<PluginsTypes.Summary> list = new ArrayList<>();
      try {
         JsonObject jsonObj = readJson();
         // Walks the top-level members; each one becomes a summary named by its key.
         Iterator<Map.Entry<String, JsonElement>> jsonIter = jsonObj.entrySet().iterator();
         while (jsonIter.hasNext()) {
            String pluginName = jsonIter.next().getKey();
            // Looks the entry up again by key; if any entry is not a JSON object, getAsJsonObject
            // throws and the whole call fails with a generic Error instead of returning a partial
            // list.
            JsonObject pluginInfo = jsonObj.get(pluginName).getAsJsonObject();
            PluginsTypes.Summary pluginSummary = new PluginsTypes.Summary();
            pluginSummary.setName(pluginName);
            // The info is the entry re-serialized by Gson, not the raw file text, so spacing and
            // escaping may differ from the file.
            pluginSummary.setInfo(moGson.toJson(pluginInfo));
            // State is always UNKNOWN, obtained by converting the name of the _UNKNOWN constant
            // back into a State value.
            pluginSummary.setState(PluginsTypes.State.valueOf(PluginsTypes.State.Values._UNKNOWN.name()));
            list.add(pluginSummary);
         }
      } catch (Exception e) {
         moLogger.error(e.getMessage(), e);
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(
                                                moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, 
                                                e.getLocalizedMessage())),
                                                null);
         asyncContext.setError(err);
         return;
      }
      // The list is created before the try, so only the empty case applies here; an empty file
      // object gives an empty result and a warning.
      if (list == null || list.isEmpty()) {
         moLogger.warn(MessageConstants.gsNoDataRetrieved);
         asyncContext.setResult(new ArrayList<>(0));
      } else {
         asyncContext.setResult(list);
      }
   }
   
   /**
    * Service method returns plug-in information from plugin.json
    * @param name plugin name.
    * @param asyncContext AsyncContext instance.
    */
   public void get(String name, AsyncContext<PluginsTypes.Info> asyncContext) 
   {
      moLogger.info(new StringBuilder(MessageConstants.gsPluginsGetRequest)
                    .append(name));
      try {
         JsonObject jsonObj = readJson();
         // A missing name is answered with NotFound, while read and parse failures fall to the
         // generic Error below.
         JsonElement jsonElement = jsonObj.get(name);
         if (jsonElement == null) {
            moLogger.error(MessageConstants.gsNoDataRetrieved);
            NotFound err = new NotFound(
                                        Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyNoData)),
                                        null);
            asyncContext.setError(err);
            return;
         }
         PluginsTypes.Info pluginInfo = new PluginsTypes.Info();
         // Same serialization as list; an entry that is not an object throws and is reported as a
         // generic Error.
         pluginInfo.setInfo(moGson.toJson(jsonElement.getAsJsonObject()));
         pluginInfo.setState(PluginsTypes.State.valueOf(PluginsTypes.State.Values._UNKNOWN.name()));
         asyncContext.setResult(pluginInfo);
         return;
      } catch (Exception e) {
         moLogger.error(e.getMessage(), e);
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(
                                                moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, 
                                                e.getLocalizedMessage())),
                                                null);
         asyncContext.setError(err);
      }
   }
   
   /**
    * Service method imports the plug-in data, validates the plug-in json data
    * and add the new plug-in data into appliance.
    * @param spec CreateSpec plug-in specification.
    * @param asyncContext AsyncContext instance.
    * com.vmware.vapi.std.errors.Error exceptions are created by the service. 
    */
   public void create(PluginsTypes.CreateSpec spec, AsyncContext<Void> asyncContext)
   {
      try {
         String name = spec.getName();
         moLogger.info(new StringBuilder(MessageConstants.gsPluginsCreateRequest)
                       .append(name));
         // This existence check runs without the lock; updatePluginJson repeats it under the lock,
         // and a name added in between surfaces there as a thrown exception and so as a generic
         // Error, not AlreadyExists.
         JsonObject jsonObj = readJson();
         JsonElement jsonElement = jsonObj.get(name);
         if (jsonElement != null) {
            String error = new StringBuilder(MessageConstants.gsErrPluginAlreadyExists)
                           .append(name).toString();
            moLogger.error(error);
            AlreadyExists err = new AlreadyExists(
                           Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                    MessageConstants.gsKeyError, 
                                                    error)),
                           null);
            asyncContext.setError(err);
            return;
         }
         // The spec's info text is parsed into a tree; a value that is not a JSON object makes
         // getAsJsonObject throw and ends in the generic Error branch.
         JsonElement infoJsonElem = moGson.fromJson(spec.getInfo(), JsonElement.class);
         JsonObject pluginJson = infoJsonElem.getAsJsonObject();
         // Validation runs before any lock or file write, so a rejected spec leaves the file and
         // backup untouched and is answered with InvalidArgument.
         PluginValidator pluginValidator = new PluginValidator(name, pluginJson);
         if (!pluginValidator.validatePluginData()) {
            moLogger.error(MessageConstants.gsErrPluginValidationFailed);
            InvalidArgument err = new InvalidArgument(
                                          Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                         MessageConstants.gsKeyError,
                                                         MessageConstants.gsErrPluginValidationFailed)),
                                                        null);
            asyncContext.setError(err);
            return;
         }
         // A false return means only that the lock could not be taken within the retry budget,
         // hence ResourceBusy; the other write failures arrive as exceptions.
         if (!updatePluginJson(name, pluginJson, vApiOp.CREATE)) {
            String error = new StringBuilder(MessageConstants.gsErrFailedCreatePlugin)
                                             .append(name)
                                             .append(MessageConstants.gsErrUpdateInProgress)
                                             .toString();
            moLogger.error(error);
            ResourceBusy busyErr = new ResourceBusy(
                                                    Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                                               MessageConstants.gsKeyError, 
                                                                               error)),
                                                                               null);
            asyncContext.setError(busyErr);
            return;
         }      
      } catch (JsonIOException jioe) {
         moLogger.error(jioe.getMessage(), jioe);
         InvalidRequest err = new InvalidRequest(
                                                 Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                               MessageConstants.gsKeyError,
                                                               jioe.getLocalizedMessage())),
                                                               null);
         asyncContext.setError(err);
         return;
      } catch (Exception e) {
         moLogger.error(e.getMessage(), e);
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(
                                                moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, 
                                                e.getLocalizedMessage())),
                                                null);
         asyncContext.setError(err);
         return;
      }
      // Success is signalled with a null result, since the result type is Void; every error path
      // returns before reaching this.
      asyncContext.setResult(null);
   }
   
   /**
    * Service method updates the existing plug-in data, validates the updated plug-in 
    * json data and put the updated plug-in data back to the appliance.
    * @param name String name of the plug-in.
    * @param spec UpdateSpec plug-in specification.
    * @param asyncContext AsyncContext instance.
    * com.vmware.vapi.std.errors.Error exceptions are created by the service. 
    */
   public void update(String name, PluginsTypes.UpdateSpec spec, AsyncContext<Void> asyncContext) 
   {
      moLogger.info(new StringBuilder(MessageConstants.gsPluginsUpdateRequest)
                    .append(name));
      try {
         JsonObject jsonObj = readJson();
         // Update needs an existing entry; the same check is repeated under the lock in
         // updatePluginJson.
         JsonElement jsonElement = jsonObj.get(name);
         if (jsonElement == null) {
            String error = new StringBuilder(MessageConstants.gsErrPluginNotExists)
                                             .append(name).toString();
            moLogger.error(error);
            NotFound err = new NotFound(
                                        Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                                                      error)),
                                                      null);
            asyncContext.setError(err);
            return;
         }
         // The new info replaces the stored entry as a whole; nothing from the old entry is merged
         // in.
         JsonElement infoJsonElem = moGson.fromJson(spec.getInfo(), JsonElement.class);
         JsonObject pluginJson = infoJsonElem.getAsJsonObject();
         PluginValidator pluginValidator = new PluginValidator(name, pluginJson);
         if (!pluginValidator.validatePluginData()) {
            moLogger.error(MessageConstants.gsErrPluginValidationFailed);
            InvalidArgument err = new InvalidArgument(
                           Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                    MessageConstants.gsKeyError,
                                                    MessageConstants.gsErrPluginValidationFailed)),
                                                    null);
            asyncContext.setError(err);
            return;
         } 
         // As in create, false means the lock wait gave up and is answered with ResourceBusy.
         if (!updatePluginJson(name, pluginJson, vApiOp.UPDATE)) {
            String error = new StringBuilder(MessageConstants.gsErrFailedUpdatePlugin)
                                            .append(name)
                                            .append(MessageConstants.gsErrUpdateInProgress)
                                            .toString();
            moLogger.error(error);
            ResourceBusy busyErr = new ResourceBusy(
                                                    Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                                               MessageConstants.gsKeyError, 
                                                                               error)),
                                                                               null);
            asyncContext.setError(busyErr);
            return;
         }      
      } catch (JsonIOException jioe) {
         moLogger.error(jioe.getMessage(), jioe);
         InvalidRequest err = new InvalidRequest(
                                          Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                         MessageConstants.gsKeyError,
                                                         jioe.getLocalizedMessage())),
                                                         null);
         asyncContext.setError(err);
         return;
      } catch (Exception e) {
         moLogger.error(e.getMessage(), e);
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(
                                                moMsgFactory.getLocalizableMessage(
                                                             MessageConstants.gsKeyError, 
                                                             e.getLocalizedMessage())),
                                                             null);
         asyncContext.setError(err);
         return;
      }
      asyncContext.setResult(null);
   }
   
   /**
    * Service method deletes the existing plug-in data from the appliance.
    * @param name String plug-in name.
    * @param asyncContext AsyncContext instance.
    * com.vmware.vapi.std.errors.Error exceptions are created by the service. 
    */
   public void delete(String name, AsyncContext<Void> asyncContext) 
   {
      moLogger.info(new StringBuilder(MessageConstants.gsPluginsDeleteRequest)
                    .append(name));
      try {
         JsonObject jsonObj = readJson();
         // Deleting a name that is not present answers NotFound before any lock is taken.
         JsonElement jsonElement = jsonObj.get(name);
         if (jsonElement == null) {
            String error = new StringBuilder(MessageConstants.gsErrPluginNotExists)
                                             .append(name)
                                             .toString();
            moLogger.error(error);
            NotFound err = new NotFound(
                                        Arrays.asList(moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError,
                                                      error)),
                                                      null);
            asyncContext.setError(err);
            return;
         }
         // Passing null for the entry makes updatePluginJson remove the name without adding
         // anything back, and makes the executor step send the delete request.
         if (!updatePluginJson(name, null, vApiOp.DELETE)) {
            String error = new StringBuilder(MessageConstants.gsErrFailedUpdatePlugin)
                                             .append(name)
                                             .append(MessageConstants.gsErrUpdateInProgress)
                                             .toString();
            moLogger.error(error);
            ResourceBusy busyErr = new ResourceBusy(
                                                    Arrays.asList(moMsgFactory.getLocalizableMessage(
                                                                               MessageConstants.gsKeyError, 
                                                                               error)),
                                                                               null);
            asyncContext.setError(busyErr);
            return;
         }      
      } catch (Exception e) {
         moLogger.error(e.getMessage(), e);
         RuntimeException err = new com.vmware.vapi.std.errors.Error(Arrays.asList(
                                                moMsgFactory.getLocalizableMessage(MessageConstants.gsKeyError, 
                                                e.getLocalizedMessage())),
                                                null);
         asyncContext.setError(err);
         return;
      }
      asyncContext.setResult(null);
   }
   /**
    * Method retrieves plug-ins data from plugin.json file.
    * @return JsonObject
    * @throws Exception An exception during processing.
    */
   private JsonObject readJson()
      throws Exception
   {
      // Paths are resolved on first use so that building the provider does not depend on the
      // setting being available.
      if (msPluginJsonPath == null) {
         // resolve the plugin.json paths from the settings
         readSettings();
      }

      // A new reader is opened on every call and closed in the finally block even when parsing
      // throws.
      JsonReader reader = new JsonReader(new FileReader(msPluginJsonPath));
      JsonObject jsonObj;
      try {
         // The cast throws ClassCastException when the top-level value is not an object, for
         // example an array; callers report that as a generic Error.
         jsonObj = (JsonObject) moJsonParser.parse(reader);
      } finally {
         reader.close();
      }
      return jsonObj;
   }
   /**
    * Method uploads plug-in JSON and plug-in query objects to the plugin table in Database.
    * @param pluginName String plug-in name.
    * @param pluginJson JsonObject plug-in object from the plugin.json
    * @param op vApiOp CREATE/DELETE/UPDATE
    * @throws Exception
    */
   private void uploadToPluginTable(String pluginName, JsonObject pluginJson, vApiOp op)
      throws Exception
   {
      // One executor is borrowed per call and handed back in the finally block on success and
      // failure alike.
      UriExecutor uriExecutor = null;
      try {
         uriExecutor = moRlangHelper.acquireExecutor();
         String pluginJsonStr = null;
         switch (op) {
            case DELETE:
               // Builds a three-element array literal: formatting a null with %s gives the text
               // "null", then "1", then the escaped name, e.g. name ab gives ["null","1","ab"].
               String deleteData = String.format("[\"%s\",\"%s\",\"%s\"]", null, 1,
                                                 StringEscapeUtils.escapeJava(pluginName));
               uriExecutor.processRequest("deletePlugin", 
                                          deleteData,
                                          "1", 
                                          Enums.geDefinitionType.patch);
            break;
            case CREATE:
               // escapeJava escapes quotes and backslashes so the JSON text can sit inside a
               // double-quoted array element, e.g. {"a":1} becomes {\"a\":1}.
               pluginJsonStr = StringEscapeUtils.escapeJava(pluginJson.toString());
               // CREATE sends five values in order: name, escaped JSON, 1, 0 and "root", as a put
               // request, while update and delete are sent as patch requests.
               String createData = String.format("[\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"]", 
                                                 StringEscapeUtils.escapeJava(pluginName), 
                                                 pluginJsonStr, 
                                                 1, 
                                                 0, 
                                                 "root");
               uriExecutor.processRequest("upsertPlugin", 
                                          createData, 
                                          "1", 
                                          Enums.geDefinitionType.put);
            break;
            case UPDATE:
               pluginJsonStr = StringEscapeUtils.escapeJava(pluginJson.toString());
               // UPDATE sends only the new JSON and the name, with the JSON first.
               String updateData = String.format("[\"%s\",\"%s\"]", 
                                                 pluginJsonStr,
                                                 StringEscapeUtils.escapeJava(pluginName));
               uriExecutor.processRequest("updatePlugin", 
                                          updateData, 
                                          "1", 
                                          Enums.geDefinitionType.patch);
            break;
            // All three operations are covered above, so this branch does nothing.
            default:
         }
      } catch (Exception e) {
         // The error is logged and rethrown so updatePluginJson can restore the backup and the
         // caller can report it.
         moLogger.error(e.getMessage(), e);
         throw e;
      } finally {
         if (uriExecutor != null) {
            moRlangHelper.releaseExecutor(uriExecutor);
         }
      }
   }
   /**
    * Method updates the existing plug-in JSON object, inserts the new one into plugin.json 
    * file and uploads the new plug-in JSON and query objects into the Database.
    * @param pluginName plug-in name.
    * @param pluginJson JsonObject plug-in object from the plugin.json
    * @param op vApiOp CREATE/DELETE/UPDATE
    * @return boolean true/false
    * @throws Exception
    */
   private boolean updatePluginJson(String pluginName, JsonObject pluginJson, vApiOp op)
      throws Exception
   {
      // Tracks whether this call took the lock, so the finally block releases only a lock it owns.
      boolean bLocked = false;
      try {
         moLogger.info(new StringBuilder(MessageConstants.gsPluginAcquireLock).append(pluginName));
         // Blocks for up to the retry budget of waitAndAcquireLock; false is passed straight back
         // so callers answer ResourceBusy.
         bLocked = waitAndAcquireLock();
         if (!bLocked) {
            return false;
         }
         // Re-reads under the lock so that the checks and the merge use the current contents, not
         // the snapshot the caller checked without the lock.
         JsonObject jsonObj = readJson();
         // These checks are thrown as plain exceptions, so they reach the caller's generic Error
         // branch rather than AlreadyExists or NotFound.
         if (op == vApiOp.CREATE && jsonObj.has(pluginName)) {
            throw new Exception(new StringBuilder(MessageConstants.gsErrPluginAlreadyExists)
                                .append(pluginName).toString());
         }
         if (op != vApiOp.CREATE && !jsonObj.has(pluginName)) {
            throw new Exception(new StringBuilder(MessageConstants.gsErrPluginNotExists)
                                .append(pluginName).toString());
         }
         // Remove followed by add replaces the entry for UPDATE; since JsonObject keeps insertion
         // order, an updated entry moves to the end of the name order.
         if (jsonObj.has(pluginName)) {
            jsonObj.remove(pluginName);
         }
         // Null only for DELETE, which leaves the entry removed.
         if (pluginJson != null) {
            jsonObj.add(pluginName, pluginJson);
         }
         // The whole object is serialized before the file is touched, so a serialization failure
         // leaves the file untouched; getBytes uses the platform default charset.
         byte[] finalJsonBytes = moGson.toJson(jsonObj).getBytes();
         ByteBuffer byteBuffer = ByteBuffer.wrap(finalJsonBytes);

         // readJson above has already resolved the paths, so in practice this check finds them
         // set.
         if (msPluginJsonPath == null) {
            readSettings();
         }
         // back up plugin.json
         Files.copy(Paths.get(msPluginJsonPath), Paths.get(msPluginJsonBkpPath), 
                    StandardCopyOption.REPLACE_EXISTING);
         // open the channel for write and truncate original plugin.json at once
         FileChannel fc = FileChannel.open(Paths.get(msPluginJsonPath), StandardOpenOption.WRITE,
                                           StandardOpenOption.TRUNCATE_EXISTING);
         // The backup has to be written before the channel opens, because opening with
         // TRUNCATE_EXISTING empties the file immediately.
         try {
            moLogger.info(new StringBuilder(MessageConstants.gsPluginUpload).append(pluginName));
            // write new plugin json
            fc.write(byteBuffer);
            // The executor request comes after the file write, so its failure also triggers the
            // restore below and the file again matches what it held before this call.
            uploadToPluginTable(pluginName, pluginJson, op);
         } catch (Exception e) {
            fc.close();
            moLogger.error(MessageConstants.gsErrUpdateJsonFailed);
            // restore the backed up plugin.json
            Files.copy(Paths.get(msPluginJsonBkpPath), Paths.get(msPluginJsonPath),
                       StandardCopyOption.REPLACE_EXISTING);
            // The original exception is rethrown after the restore; the lock is still released by
            // the finally block.
            throw e;
         }
         fc.close();
         moLogger.info(new StringBuilder(MessageConstants.gsPluginUploadSuccess).append(pluginName));
         // True only after both the file write and the executor request succeeded.
         return true;
      } finally {
         // Runs on every exit path, but releases only a lock that this call acquired.
         // releaseLock does nothing when no lock is held.
         if (bLocked) {
            releaseLock();
         }
      }
   }
   
   /**
    * Tries up to 20 times; a turn where tryLock returns null waits 100 ms and a turn that throws
    * waits 50 ms, so with no exceptions the wait runs about 20 x 100 ms, or two seconds, before
    * giving up.
    */
   private boolean waitAndAcquireLock()
      throws Exception
   {
      if (msPluginJsonPath == null) {
         // The lock path comes from the same settings, so it must be resolved before the first
         // attempt.
         readSettings();
      }
      for (short turn = 0; turn < 20; turn++) {
         FileChannel lockFileChannel = null;
         try {
            // try to take an exclusive lock on the lock file, retrying on failure
            lockFileChannel = new FileOutputStream(new File(msPluginJsonLckPath)).getChannel();
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds a lock on the file, for
            // example from an overlapping request; both cases lead to another try.
            moFileLock = lockFileChannel.tryLock();
            if (moFileLock != null) {
               // On success the channel stays open; it is reached later through the lock's channel
               // and closed by releaseLock.
               return true;
            }
            // A channel whose lock attempt failed is closed before sleeping, so each turn opens a
            // fresh one.
            lockFileChannel.close();
            Thread.sleep(100);
         } catch (IOException | InterruptedException | OverlappingFileLockException ee) {
            // After an overlap the channel stays open: closing it can release the lock that this
            // JVM holds on the same file through another channel.
            if (lockFileChannel != null && !(ee instanceof OverlappingFileLockException)) {
               try {
                  lockFileChannel.close();
               } catch (IOException ce) { }
            }
            if (ee instanceof InterruptedException) {
               // An interrupt restores the thread's interrupt flag and gives up at once, which the
               // caller reports as ResourceBusy.
               Thread.currentThread().interrupt();
               return false;
            }
            try {
               Thread.sleep(50);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return false;
            }
         }
      }
      // All 20 turns failed to obtain the lock.
      return false;
   }
   
   /**
    * Does nothing when no lock is held, so calling it twice is harmless.
    */
   private void releaseLock()
   {
      if (moFileLock != null) {
         // The channel is read first because the field is cleared below and the channel has to be
         // closed afterwards.
         FileChannel lockFileChannel = moFileLock.channel();
         try {
            moFileLock.release();
            moFileLock = null;
         } catch (IOException e) {
            // The field is cleared even when release fails, so later calls do not treat a failed
            // lock as held; closing the channel next also drops the lock.
            moFileLock = null;
         }
         try {
            lockFileChannel.close();
         } catch (IOException e) { }
      }
   }
}
