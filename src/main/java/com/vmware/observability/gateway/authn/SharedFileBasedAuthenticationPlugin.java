/*
 * Authenticates one hard-coded local user by comparing the password field of a JSON payload with a
 * random UUID that the constructor writes to a shared file. On a match it returns that user's
 * enabled topics from Sqlite. The constructor creates the directory, writes the UUID, limits the
 * file to owner read/write and group read, and sets its group, so a reader in that group can
 * present the UUID. authenticate checks both fields, verifyUserKey rereads the file on each call,
 * and getTopics runs the same query as NoAuthenticationPlugin. Failures are logged and return null
 * instead of throwing.
 */
package com.vmware.observability.gateway.authn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.authn.LogMessageConstants;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Authenticate;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class provides shared file based authentication for vStats
 */
public class SharedFileBasedAuthenticationPlugin extends Authenticate {
    private String msRandomId;
    private Sqlite moDBConnection;
    /**
     * Maps each accepted user name to the file that holds its expected password; the constructor
     * adds only one entry.
     */
    private Map<String, String> moMapUserToSharedFilePath;
    private static JsonParser moJsonParser;
    private static Log mLogger = LogFactory.getLog(SharedFileBasedAuthenticationPlugin.class);

    public SharedFileBasedAuthenticationPlugin() throws Exception {
        this.moDBConnection = Sqlite.getInstance();
        this.moMapUserToSharedFilePath = new HashMap<>();

        String gwvStatsUserName = "gateway-vstats";
        String vStatsKeyFileGroupName = "aap";
        String vStatsKeyFileParent = "/var/vmware/aca/gateway-vstats";
        String vStatsKeyFileName = "vstats.key";
        Path path  = Paths.get(vStatsKeyFileParent);
        // createDirectories also succeeds when the directory already exists; failures here or in
        // the write below propagate out of the constructor.
        Files.createDirectories(path);
        Path vstatsKeyFilePath = Paths.get(vStatsKeyFileParent + "/" + vStatsKeyFileName);
        mLogger.info(String.format("Shared file with vStats is %s", vstatsKeyFilePath.toString()));
        // Each construction writes a fresh UUID over the file, so a value read before a restart
        // stops matching.
        msRandomId = UUID.randomUUID().toString();
        Files.write(vstatsKeyFilePath, msRandomId.getBytes());
        // Owner read/write plus group read, which is mode 640, so other users cannot read the
        // file.
        Set<PosixFilePermission> pfpSet = new HashSet<>();
        pfpSet.add(PosixFilePermission.OWNER_READ);
        pfpSet.add(PosixFilePermission.OWNER_WRITE);
        pfpSet.add(PosixFilePermission.GROUP_READ);
        try {
            Files.setPosixFilePermissions(vstatsKeyFilePath, pfpSet);
            String gatewayType = System.getenv("GATEWAY_TYPE");
            mLogger.info(String.format("Gateway type is %s", gatewayType));
            // When the GATEWAY_TYPE environment variable equals POP, ignoring case, the file goes
            // to a different group.
            if ("POP".equalsIgnoreCase(gatewayType)) {
                vStatsKeyFileGroupName = "photon";
            }
            UserPrincipalLookupService userLS = FileSystems.getDefault().getUserPrincipalLookupService();
            GroupPrincipal vStatsKeyFileGroup = userLS.lookupPrincipalByGroupName(vStatsKeyFileGroupName);
            Files.getFileAttributeView(vstatsKeyFilePath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                    .setGroup(vStatsKeyFileGroup);
            mLogger.info(String.format("Successfully restricted file access to %s group", vStatsKeyFileGroup));
        } catch (Exception e) {
            mLogger.error("Error while setting file permissions.", e);
        }

        moMapUserToSharedFilePath.put(gwvStatsUserName, vstatsKeyFilePath.toString());
    }

    @Override
    public void register() throws Exception {}

    @Override
    public void unregister() {}

    @Override
    public void cleanup() throws Exception {}

    @Override
    public void execute() throws Exception {}

    static {
        moJsonParser = new JsonParser();
    }

    @Override
    public String authenticate(String msgPayload) {

        String topics;
        if(msgPayload == null || msgPayload.isEmpty()) {
            mLogger.error(LogMessageConstants.gsErrorEmptyPayload);
            return null;
        }

        try {
            JsonObject jsonObject = (JsonObject) moJsonParser.parse(msgPayload);

            // Both fields are required; if either is missing the method logs and falls through to
            // null.
            if (jsonObject.has("userName") && jsonObject.has("password")) {
                String userName = jsonObject.get("userName").getAsString();
                String key = jsonObject.get("password").getAsString();
                boolean isAuthenticated = verifyUserKey(userName, key);
                // Topics are fetched only after the password matches, and a matching user with no
                // enabled consumer row still gets null.
                if (isAuthenticated) {
                    mLogger.info(String.format("User account: %s, authenticated", userName));
                    topics = getTopics(userName);
                    return topics;
                }
                else {
                    mLogger.error(String.format("User account: %s, failed to authenticate", userName));
                }
            }
            else {
                mLogger.error("Auth payload doesn't contain userName/password");
            }
        }
        catch (Exception exception) {
            mLogger.error(exception.getMessage(), exception);
        }
        return null;
    }

    private boolean verifyUserKey(String userName, String key) {
        mLogger.info(String.format("Verifying if provided key for user %s is valid", userName));
        try {
            String sharedFilePath = moMapUserToSharedFilePath.get(userName);
            // Unknown users are rejected before the file is read.
            if (sharedFilePath == null) {
                mLogger.error(String.format("Given user %s doesn't exist", userName));
                return false;
            }
            // The file is read on every call, so the check follows later changes to its content;
            // the comparison is exact, with no trimming of whitespace or newlines, and decoding
            // uses the platform default charset.
            String keyInFile = new String(Files.readAllBytes(Paths.get(sharedFilePath)));
            return keyInFile.equals(key);
        } catch (Exception e) {
            mLogger.error("Exception while validating user key.", e);
            return false;
        }
    }

    private String getTopics(String consumerName)
    {
        String topics = null;
        SQLResult queryResult = null;
        mLogger.info(String.format("Verifying if %s subscribed to any topics", consumerName));

        try
        {
            if(this.moDBConnection == null)
            {
                this.moDBConnection = Sqlite.getInstance();
            }

            // Same lower-cased, status-filtered lookup as NoAuthenticationPlugin, using its
            // constants.
            queryResult = this.moDBConnection.query(Constants.gsDefaultSqliteDbPath, NoAuthenticationPlugin.gsTopicsQuery,
                    new Object[]{consumerName.toLowerCase(), NoAuthenticationPlugin.giStatusEnable});

            if(queryResult.hasNext())
            {
                // Only the topics column of the first row is taken.
                topics = (String)queryResult.next().get(0);
                mLogger.info(String.format(LogMessageConstants.gsUserTopics, consumerName, topics));
            }
            else
            {
                mLogger.error(LogMessageConstants.gsErrorResultSetNoData);
            }
        }
        catch (Exception exception)
        {
            mLogger.error(exception.getMessage(), exception);
        }
        finally
        {
            if(queryResult!=null)
            {
                queryResult.destroy();
            }
        }
        return topics;
    }
}
