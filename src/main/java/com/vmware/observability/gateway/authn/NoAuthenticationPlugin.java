/*
 * Authenticates without any credential check: a JSON payload naming a userName gets back the
 * topics string stored for that consumer in the Sqlite consumers table. authenticate parses the
 * payload, and getTopics runs the parameterized query. Every failure path logs and yields null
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

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NoAuthenticationPlugin  extends Authenticate
{
    private Sqlite moDBConnection;
    private static JsonParser moJsonParser;
    private static Log mLogger = LogFactory.getLog(NoAuthenticationPlugin.class);

    /**
     * The placeholders take the lower-cased consumer name and giStatusEnable, so only enabled
     * consumers match; SharedFileBasedAuthenticationPlugin reuses both constants.
     */
    public static final String gsTopicsQuery = "SELECT topics FROM consumers WHERE name = ? and status = ?";
    public static final String gsUserName = "userName";
    public static final int giStatusEnable = 1;

    /**
     * Instantiates a new NoAuthenticationPlugin.
     */
    public NoAuthenticationPlugin() throws ClassNotFoundException, SQLException
    {
        this.moDBConnection = Sqlite.getInstance();
    }

    @Override
    public void register() {}

    @Override
    public void unregister() {}

    @Override
    public void cleanup() throws Exception {}

    @Override
    public void execute() throws Exception {}

    static
    {
        moJsonParser = new JsonParser();
    }

    /**
     * Returns null for an empty payload, a payload without userName, JSON that is not an object
     * (the cast throws), or a user with no enabled row.
     */
    public String authenticate(String msgPayload)
    {
        String topics = null;

        if(msgPayload == null || msgPayload.isEmpty())
        {
            mLogger.error(LogMessageConstants.gsErrorEmptyPayload);
            return null;
        }

        try
        {
            JsonObject jsonObject = (JsonObject)moJsonParser.parse(msgPayload);

            if(jsonObject.has(gsUserName))
            {
                String userName = jsonObject.get(gsUserName).getAsString();
                topics = getTopics(userName);

                mLogger.info("Topic details for the user: " + userName + " are: " + topics);
            }
            else
            {
                mLogger.error(LogMessageConstants.gsErrorUsernameEmptyPayload);
            }
        }
        catch (Exception exception)
        {
            mLogger.error(exception.getMessage(), exception);
        }

        return topics;
    }

    private String getTopics(String consumerName)
    {
        String topics = null;
        SQLResult queryResult = null;

        try
        {
            // Fetches the shared Sqlite instance again if the field is null.
            if(this.moDBConnection == null)
            {
                this.moDBConnection = Sqlite.getInstance();
            }

            // Names are lower-cased here, so "ABC" and "abc" find the same row.
            queryResult = this.moDBConnection.query(Constants.gsDefaultSqliteDbPath, gsTopicsQuery, new Object[]{consumerName.toLowerCase(), giStatusEnable});

            if(queryResult.hasNext())
            {
                // Only the topics column of the first matching row is used.
                topics = (String)queryResult.next().get(0);

                if(mLogger.isDebugEnabled())
                {
                    mLogger.debug(String.format(LogMessageConstants.gsUserTopics, consumerName, topics));
                }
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
            // Releases the result whether or not reading the row succeeded.
            if(queryResult!=null)
            {
                queryResult.destroy();
            }
        }

        return topics;
    }
}
