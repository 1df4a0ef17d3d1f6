/*
 * Authenticates a JSON payload that carries an escaped SAML token and returns the topics list
 * stored for the token's subject. authenticate parses the payload and unescapes the "token"
 * field's XML. It builds and validates the token through STSHelper, then forms "name@domain" and
 * passes it to getTopics, which looks up the active consumer row in SQLite. Failure paths log and
 * return null, and the lifecycle methods do nothing.
 */
package com.vmware.observability.authn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.stellar.db.SQLResult;
import com.vmware.stellar.db.Sqlite;
import com.vmware.stellar.plugin.Authenticate;
import com.vmware.vim.sso.client.SamlToken;

import java.sql.SQLException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SsoAuthenticationPlugin extends Authenticate
{
	private Sqlite moDBConnection =         Sqlite.getInstance();

	private static JsonParser moJsonParser = new JsonParser();

	private static Log mLogger =     LogFactory.getLog(SsoAuthenticationPlugin.class);

	//-----------------------------------------------------

	public SsoAuthenticationPlugin
		(
		) throws ClassNotFoundException, SQLException {}

	public void register() {}
	public void unregister() {}

	public void cleanup() throws Exception {}

	public void execute() throws Exception {}

	public String authenticate(String pQueryPayload)
	{
		String sTopicsList =     null;
		SamlToken samlToken =   null;


		if (pQueryPayload == null || pQueryPayload.isEmpty()) {
			mLogger.error(LogMessageConstants.gsErrorEmptyPayload);
			return sTopicsList;
		}

		try {
			if(mLogger.isTraceEnabled()) {
				mLogger.trace(String.format("Message payload received: %d characters", pQueryPayload.length()));
			}

			//convert to json object
			JsonObject joMsg = (JsonObject) moJsonParser.parse(pQueryPayload);

			//validate prerequisites
			if (!joMsg.has("token"))
			{
				mLogger.error(LogMessageConstants.gsErrorInvalidTokenPayload);
				return sTopicsList;
			}

			//parse token xml
			String sTokenStr = joMsg.get("token").getAsString();
			// The token arrives XML-escaped inside the JSON string, so entities such as &lt; are
			// turned back into < before STSHelper parses it.
			String sTokenUnEscapeStr = StringEscapeUtils.unescapeXml(sTokenStr);

			if(mLogger.isTraceEnabled()) {
				mLogger.trace(String.format("Token Xml String received: %d characters", sTokenUnEscapeStr.length()));
			}


			//create saml token
			samlToken = STSHelper.getSamlToken(sTokenUnEscapeStr);

			// A token that fails validation ends the call with null; a null token skips both
			// blocks and also yields null.
			if(samlToken != null) {
				//need to validate saml token
				if(!STSHelper.validateToken(samlToken)) {
					mLogger.error(String.format(LogMessageConstants.gsTokenValidationFailed, samlToken.getSubject()));
					return sTopicsList;
				}
			}

			if(samlToken != null) {
				mLogger.info(String.format( LogMessageConstants.gsTokenRetrieved, samlToken.getSubject() ));

				// The consumer key joins the subject's name and domain with @, e.g. name "svc" in
				// domain "local" gives "svc@local".
				String sConsumerName = String.format("%s@%s", samlToken.getSubject().getName(), samlToken.getSubject().getDomain());
				sTopicsList = getTopics(sConsumerName);
			}

		} catch (Exception ex) {
			// Any parse, cast or token error is logged here and the caller gets null instead of an
			// exception.
			mLogger.error(ex.getMessage(), ex);
		}

		return sTopicsList;
	}

	//--------------------------------------------------------------

	private String getTopics(String pConsumerName) {

		String sTopicsList = null;

		SQLResult results = null;

		// all vpxd-extension users share one consumer entry
		if(pConsumerName.startsWith("vpxd-extension")) {
			// Any name starting with vpxd-extension, e.g. "vpxd-extension-abc@local", becomes the
			// bare "vpxd-extension", so its domain is dropped too.
			pConsumerName = "vpxd-extension";
		}

		try {
			if (moDBConnection == null) {
				moDBConnection = Sqlite.getInstance();
			}

			// The name is lowercased before matching, and only rows with status 1 count; only the
			// first matching row's topics column is read.
			results = moDBConnection.query( com.vmware.stellar.common.Constants.gsDefaultSqliteDbPath,
							"SELECT topics FROM consumers WHERE name = ? and status = ?",
							new Object[] { pConsumerName.toLowerCase(), 1 });

			if (results.hasNext()) {

				sTopicsList = (String) results.next().get(0);

				if(mLogger.isDebugEnabled()) {
					mLogger.debug(String.format(LogMessageConstants.gsUserTopics, pConsumerName, sTopicsList));
				}

			}
			else {
				mLogger.error( LogMessageConstants.gsErrorResultSetNoData );
			}

		} catch (Exception ex) {
			mLogger.error(ex.getMessage(), ex);
		} finally {
			// The result set is released even when the query or the read throws.
			if (results != null) results.destroy();
		}

		return sTopicsList;
	}
}
