/*
 * A periodic plugin that pulls stats stream data from a VC through a local agent. register reads
 * the agent URL and session id from the environment. onStart then checks agent liveness and
 * readiness, reads the first registered VC, fetches its SAML token, creates a stats query and
 * opens a stream on it. Each execute attaches to that stream and logs the data, refreshing the
 * token every 120 ticks and rerunning onStart while the retry flag is set. The steps share mutable
 * fields, so their order matters: msVCIp must exist before any POST, and msSamlToken and msQueryId
 * must exist before the specs are formatted.
 */
package com.vmware.observability.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.plugin.Periodic;
import com.vmware.vim.sso.client.util.codec.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class VdtCollectorPlugin extends Periodic {
	/**
	 * The last request and response are held in fields so that closeHttpConnection can release
	 * whichever was used most recently.
	 */
	private HttpPost mhpHttpPost;
	private HttpGet mhgHttpGet;
	private CloseableHttpResponse mhrHttpResponse;
	private JsonObject moJsonObject;

	private String msSamlToken;
	private String msVCIp;
	private String msVCId;
	private String msQueryId;
	/**
	 * Last raw response body; error messages quote it, so after a failure it shows what the server
	 * returned.
	 */
	private String msResult = "";

	private short mshortTokenRenewalCounter;
	/**
	 * Set by any failing step. While it is true, execute reruns onStart instead of attaching; only
	 * a successful getQueryData clears it.
	 */
	private boolean mbRetryCheck;

	/**
	 * Static values filled by loadEnvironmentConfig; if a variable is unset the value is null, and
	 * String.format renders it as "null" in URLs.
	 */
	private static String AGENT_SESSION_ID;
	private static String AGENT_BASE_URL;
	private static CloseableHttpClient mhcHttpClient;
	private static JsonParser moJsonParser;
	private static Log mLogger = LogFactory.getLog(VdtCollectorPlugin.class);

	/**
	 * Create a periodic plugin
	 */
	public VdtCollectorPlugin() {
		moJsonParser = new JsonParser();
		mshortTokenRenewalCounter = 0;
		mbRetryCheck = false;
		mhcHttpClient = HttpClients.createDefault();
	}

	@Override
	public boolean onStart() {
		mLogger.info(LogMessageConstants.gsLogInvokingStart);
		try {
			// The && short-circuits, so readiness is not queried when liveness fails. The order
			// that follows supplies the VC address and id, then the token, then the query id, each
			// needed by the next step.
			if (VcdaAgentLivenessCheck() && VcdaAgentReadinessCheck()) {
				getRegisteredVC();
				getSamlToken();
				getQueryData();
				createOpenStream(msQueryId);
			} else {
				throw new Exception("VCDA Agent is Down!");
			}
		} catch (Exception e) {

			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			// The exception is not rethrown and onStart still returns true; recovery happens
			// through the flag on the next execute.
			mbRetryCheck = true;
		}
		return true;
	}

	@Override
	public void onStop() {
		mLogger.info(LogMessageConstants.gsLogInvokingStop);
	}

	@Override
	public void execute() throws Exception {
		try {
			if (mbRetryCheck) {
				onStart();
				// If the rerun failed again, this tick is skipped entirely rather than attaching
				// with stale state.
				if (mbRetryCheck) {
					return;
				}
			}
			// The pre-increment means ticks 1 to 119 only attach, while tick 120 refetches the
			// token, resets the counter to 0, and then attaches.
			if (++mshortTokenRenewalCounter % Constants.gshTokenRenewalTime == 0) {
				mshortTokenRenewalCounter = 0;
				getSamlToken();
			}
			attachStream(msQueryId);
		} catch (Exception e) {

			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
		}
	}

	@Override
	public void deflate() {
		mLogger.info(LogMessageConstants.gsLogInvokingDeflate);
	}

	/**
	 * Execute a stream attach request
	 * @param psQueryId Id of the VDT stream
	 * @throws Exception Exception caused if the request is unsuccessful
	 */
	private void attachStream(String psQueryId) throws Exception {
		// Token first, then query id, matching the placeholder order of attachStreamSpec.
		String lsBody = String.format(Constants.attachStreamSpec, msSamlToken, psQueryId);
		msResult = createAndExecutePostRequest(lsBody);

		mLogger.info("VDT data collected : " + msResult);
	}

	/**
	 * Get the SAML token of the registered VC from the agent
	 * @throws Exception Exception caused if we are unable to obtain the token
	 */
	private void getSamlToken() throws Exception {
		try {

			StringBuilder lsbSamlRequest = new StringBuilder();
			// Builds BASE/api/v1/registered-vcenters/ID/token/vcenter from the agent base URL and
			// the VC id stored by getRegisteredVC.
			lsbSamlRequest.append(String.format(Constants.VC_LIST_PATH, AGENT_BASE_URL));
			lsbSamlRequest.append("/");
			lsbSamlRequest.append(msVCId);
			lsbSamlRequest.append(Constants.SAML_TOKEN_PATH);

			msResult = createAndExecuteGetRequest(lsbSamlRequest.toString());
			moJsonObject = (JsonObject) moJsonParser.parse(msResult);
			// If the token key is absent, get returns null and toString throws a
			// NullPointerException, which is rethrown with the raw body after setting the retry
			// flag.
			msSamlToken = moJsonObject.get(Constants.gsToken).toString();

		} catch (NullPointerException npe) {
			mbRetryCheck = true;
			throw new NullPointerException("Token key not Exist - " + msResult);
		} finally {
			closeHttpConnection();
		}

	}

	/**
	 * Sends a createQuery spec to local vCenter node and stores the id of the query
	 * @throws Exception Exception caused if json parser is unable to parse response
	 */
	private void getQueryData() throws Exception {
		try {
			String lsBody = String.format(Constants.createQuerySpec, msSamlToken);
			String lsQueryData = String.format(Constants.listQuerySpec, msSamlToken);

			msResult = createAndExecutePostRequest(lsBody);
			moJsonObject = (JsonObject) moJsonParser.parse(msResult);

			// Walks result.output.STRUCTURE.create_result.query; any missing member yields null
			// and a NullPointerException, which sets the retry flag.
			msQueryId = moJsonObject.get("result").getAsJsonObject().get("output")
					.getAsJsonObject().get("STRUCTURE").getAsJsonObject()
					.get("com.vmware.stats.provider.queries.create_result").getAsJsonObject().get("query").getAsString();
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("QueryId : " + msQueryId);
			}

			// The list request reuses the same token and is used only for debug logging; its body
			// is not parsed.
			msResult = createAndExecutePostRequest(lsQueryData);
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Result of list Query: " + msResult);
			}
			mbRetryCheck = false;
		} catch (NullPointerException npe) {
			mbRetryCheck = true;
			throw new NullPointerException("Error in response - " + msResult);
		} finally {
			closeHttpConnection();
		}

	}

	/**
	 * Sends a createOpenStream spec to local vCenter node
	 * 
	 * @param psQueryId ID of the VDT stream
	 * @throws Exception Exception caused if json parser is unable to parse response
	 */
	private void createOpenStream(String psQueryId) throws Exception {
		try {
			String lsBody = String.format(Constants.openStreamSpec, msSamlToken, psQueryId);
			msResult = createAndExecutePostRequest(lsBody);
			moJsonObject = (JsonObject) moJsonParser.parse(msResult);
			// Evaluated so that a response lacking result or output raises a NullPointerException
			// and triggers a retry.
			moJsonObject.get("result").getAsJsonObject().get("output").isJsonNull();

			if (mLogger.isDebugEnabled()) {
				mLogger.debug(msResult);
			}
		} catch (NullPointerException e) {
			mbRetryCheck = true;
			throw new NullPointerException("Error in response - " + msResult);
		} finally {
			closeHttpConnection();
		}

	}

	/**
	 * Get list of VCs from the agent and stores the hostname and id of the first one
	 * @throws Exception Exception caused if we are unable to obtain details of VCs
	 */
	private void getRegisteredVC() throws Exception {
		try {
			msResult = createAndExecuteGetRequest(String.format(Constants.VC_LIST_PATH, AGENT_BASE_URL));
			// The response is cast to an array and only index 0 is used. An empty array throws
			// IndexOutOfBoundsException, which is not caught here, but onStart's catch still sets
			// the retry flag.
			JsonArray jsonArray = (JsonArray) moJsonParser.parse(msResult);

			msVCIp = jsonArray.get(0).getAsJsonObject().get(Constants.gsHostname).getAsString();
			msVCId = jsonArray.get(0).getAsJsonObject().get(Constants.gsId).getAsString();

		} catch (NullPointerException npe) {
			mbRetryCheck = true;
			throw new NullPointerException("Hostname & ID is not present in Response - " + msResult);
		} finally {
			closeHttpConnection();
		}

	}

	/**
	 * Executes a post request
	 * @param psRequestBody Content in JSON format
	 * @return Response from the service
	 */
	private String createAndExecutePostRequest(String psRequestBody) throws Exception {
		try {
			// The target comes from msVCIp, so getRegisteredVC must have succeeded before any
			// POST.
			mhpHttpPost = new HttpPost(String.format(Constants.VDT_REQUEST_PATH, msVCIp));
			StringEntity loBody = new StringEntity(psRequestBody);
			mhpHttpPost.setEntity(loBody);
			mhpHttpPost.setHeader("Content-Type", Constants.gsContentValue);

			mhrHttpResponse = mhcHttpClient.execute(mhpHttpPost);

			// Any status other than 200 sets the retry flag and throws; the response stays open
			// until the caller runs closeHttpConnection.
			if (mhrHttpResponse.getStatusLine().getStatusCode() != 200) {
				mbRetryCheck = true;
				throw new Exception("Http Request is unsuccessful, Reason - " + mhrHttpResponse.toString());
			}
			return EntityUtils.toString(mhrHttpResponse.getEntity());
		} catch (IOException e) {
			mbRetryCheck = true;
			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			throw e;
		}

	}

	/**
	 * Execute a http request
	 * @param psUrl Request URL
	 * @return Result of the GET execute
	 */
	private String createAndExecuteGetRequest(String psUrl) throws Exception {
		try {
			mhgHttpGet = new HttpGet(psUrl);
			// The credentials are "observabilityAgent:" plus the session id, UTF-8 encoded and
			// then Base64 encoded behind the "Basic " prefix.
			String lsAuthorizationString = Constants.gsObservabilityUser + ":" + AGENT_SESSION_ID;
			byte[] encodedString = Base64.encodeBase64(lsAuthorizationString.getBytes(StandardCharsets.UTF_8));
			String type= Constants.gsBasic + new String(encodedString);
			mhgHttpGet.setHeader("Authorization", type);
			mhrHttpResponse = mhcHttpClient.execute(mhgHttpGet);
			if (mhrHttpResponse.getStatusLine().getStatusCode() != 200) {
				mbRetryCheck = true;
				throw new Exception("Http Request is unsuccessful, Reason - " + mhrHttpResponse.toString());
			}
			return EntityUtils.toString(mhrHttpResponse.getEntity());
		} catch (IOException e) {
			mbRetryCheck = true;
			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Closes the the connections to HttpClient
	 */
	private void closeHttpConnection() {
		try {
			// Both the POST and the GET are released because either may be the most recent. The
			// fields are not cleared, so later calls release them again.
			if (mhpHttpPost != null) {
				mhpHttpPost.releaseConnection();
			}
			if (mhgHttpGet != null) {
				mhgHttpGet.releaseConnection();
			}
			if (mhrHttpResponse != null) {
				mhrHttpResponse.close();
			}
		} catch (IOException e) {
			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error("Exception while closing the connection", e);
		}
	}

	private boolean VcdaAgentLivenessCheck() {
		try {
			msResult = createAndExecuteGetRequest(String.format(Constants.VCDA_LIVENESS_PATH, AGENT_BASE_URL));
			// Any body containing "alive" passes. Failures are logged and reported as false rather
			// than thrown, so onStart raises its own exception.
			return msResult.contains(Constants.gsAlive);
		} catch (Exception e) {
			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			return false;
		}
		finally {
			closeHttpConnection();
		}
	}

	private boolean VcdaAgentReadinessCheck() {
		try {
			msResult = createAndExecuteGetRequest(String.format(Constants.VCDA_READINESS_PATH, AGENT_BASE_URL));
			return msResult.contains(Constants.gsReady);
		} catch (Exception e) {
			Prints.printObjectState(VdtCollectorPlugin.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			return false;
		}
		finally {
			closeHttpConnection();
		}
	}

	private void loadEnvironmentConfig() {
		// Runs during register, before onStart, so the agent URLs and credentials are in place for
		// the first checks.
		AGENT_BASE_URL = System.getenv(Constants.gsAgentBaseUrl);
		AGENT_SESSION_ID = System.getenv(Constants.gsAgentSessionId);
	}

	@Override
	public void register() {
		mLogger.info(LogMessageConstants.gsLogInvokingRegister);
		loadEnvironmentConfig();
	}

	@Override
	public void unregister() {
		mLogger.info(LogMessageConstants.gsLogInvokingUnRegister);
	}

	@Override
	public void cleanup() throws Exception {
		mLogger.info(LogMessageConstants.gsLogInvokingCleanup);
		closeHttpConnection();
		// The client is static and shared, so after cleanup no further requests can be made with
		// it.
		mhcHttpClient.close();
	}
}
