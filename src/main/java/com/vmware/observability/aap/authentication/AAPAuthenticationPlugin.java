/*
 * Authenticates an agent by comparing the password field of a JSON payload with the
 * AGENT_SESSION_ID environment variable. On a match, it returns the topics column stored for that
 * user in the SQLite consumers table. authenticate parses and checks the payload, then passes the
 * user name to getTopics. getTopics runs gsTopicsQuery through the shared Sqlite instance and
 * always releases the result. Every failure path ends in a null return rather than an exception.
 */
package com.vmware.observability.aap.authentication;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.authn.LogMessageConstants;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Authenticate;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Plugin to authenticate agents.
 * It expects agents to have supplied userName/password in the JSON payload;
 * the password must match the AGENT_SESSION_ID environment variable.
 * On success the subscribed topics of the user are read from the stellar database.
 */
public class AAPAuthenticationPlugin extends Authenticate {

    /**
     * Obtained when the plugin is constructed; getTopics fetches the instance again if this field
     * is null.
     */
    private Sqlite moDBConnection = Sqlite.getInstance();
    private static JsonParser moJsonParser = new JsonParser();
    private static Log mLogger = LogFactory.getLog(AAPAuthenticationPlugin.class);

    /**
     * Takes two bind parameters, the lowercased consumer name and giStatusEnable, so only rows
     * with that status value match.
     */
    public static final String gsTopicsQuery =
            "SELECT topics FROM consumers "
            +"WHERE name = ? "
            +"and status = ?";

    public static final String gsUserName = "userName";
    public static final String gsPassword = "password";
    public static final int giStatusEnable = 1;


    /**
     * {@inheritDoc}
     *
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public AAPAuthenticationPlugin() throws ClassNotFoundException, SQLException {
    }


    public void register() {
    }


    public void unregister() {
    }


    public void cleanup() throws Exception {
    }


    public void execute() throws Exception {
    }


    /**
     * {@inheritDoc}
     *
     * @see com.vmware.stellar.plugin.Authenticate#authenticate(java.lang.String)
     */
    @Override
    public String authenticate(String msgPayload) {
        mLogger.debug("authenticate called");
        // Read on every call; when the variable is unset this is null, and since
        // password.equals(null) is false, every request then fails.
        String msAgentSessinId = System.getenv("AGENT_SESSION_ID");
        mLogger.debug("authenticate AGENTSESSIONID set : " + (msAgentSessinId != null));


        if (msgPayload == null || msgPayload.isEmpty()) {
            mLogger.error(LogMessageConstants.gsErrorEmptyPayload);
            return null;
        }

        String topics = null;

        try {

            // Input that is valid JSON but not an object, for example an array, fails this cast;
            // the ClassCastException is caught below and null is returned.
            JsonObject jsonObject = (JsonObject)moJsonParser.parse(msgPayload);
            if (jsonObject.has(gsUserName) && jsonObject.has(gsPassword)) {
                String userName = jsonObject.get(gsUserName).getAsString();
                String password = jsonObject.get(gsPassword).getAsString();

                // Exact, case-sensitive comparison; a mismatch leaves topics null.
                if (password.equals(msAgentSessinId)) {
                    mLogger.debug("authenticate success");
                    topics = getTopics(userName);
                } else {
                    mLogger.debug("authenticate fail - sessionid mismatch");
                }
            } else {
                mLogger.debug("authenticate fail-user/pass missing in payload ");
            }
        } catch (Exception e) {
            // Parse errors, bad casts and non-string fields all end here, so the method returns
            // null instead of throwing.
            mLogger.error(e.getMessage(), e);
        }
        mLogger.debug("topic details: " + topics);
        return topics;

    }
    
 private String getTopics(String consumerName) {
        String topics = null;
        SQLResult queryResult = null;

        try {
            // Open database
            if (moDBConnection == null) {
                moDBConnection = Sqlite.getInstance();
            }
            // The name is lowercased before binding, so userName 'Agent1' is looked up as
            // 'agent1'.
            queryResult = 
                    moDBConnection.query(Constants.gsDefaultSqliteDbPath,
                            gsTopicsQuery,
                            new Object[] { consumerName.toLowerCase(),
                            giStatusEnable });

            // Only the first row is read; further matching rows are ignored, and no row at all
            // leaves topics null.
            if (queryResult.hasNext()) {
                topics = (String)(queryResult.next().get(0));
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format(LogMessageConstants.gsUserTopics, consumerName, topics));
                }
            } else {
                mLogger.error(LogMessageConstants.gsErrorResultSetNoData);
            }

        } catch (Exception e) {
            mLogger.error(e.getMessage(), e);
        } finally {
            if (queryResult != null) {
                // Runs even after a query exception, so the result is released; it is skipped when
                // query itself threw and queryResult stayed null.
                queryResult.destroy();
            }
        }
        return topics;
    }
}
