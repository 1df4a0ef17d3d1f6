package com.vmware.observability.network.websocket.fast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.regular.ClientSocket;
import com.vmware.stellar.network.websocket.fast.FastWSClientSocket;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain WebSocket variant that gets its handshake token over HTTP from the agent service and posts
 * payloads on the "collector" topic.
 */
public class FastWSSubscriber extends Daemon {
  // connection and credential settings for the remote publisher
  private String msIp;
  private int miPort;
  private String msEndpoint;
  private String msUserName;
  private String msPassword;

  // variables for the client socket and reading data from the socket
  private ClientSocket moSocket = null;
  private String msPayload = null;
  private String msVcdaBaseUrl;
  private String msAgentSessinId;
  private String msVcenterUrl;
  private String msTokenUrl;
  private String msVcdaLivenessurl;
  private String msVcdaReadinessurl;
  private int miPayloadLength;
  private int miBatchSize = 0;
  private static JsonParser moJsonParser;
  private static Log mLogger = LogFactory.getLog(FastWSSubscriber.class);

  public FastWSSubscriber() {
    super(mLogger);
    miPayloadLength = 0;
    msIp = "localhost";
    miPort = 3023;
    msEndpoint = "/observability";
    msUserName = "";
    msPassword = "";
    // URLs are built once here from AGENT_BASE_URL. For example, base B gives B/api/v1/liveness.
    // An unset variable makes them start with "null". msTokenUrl keeps a %s slot for the vCenter
    // id.
    msVcdaBaseUrl = System.getenv("AGENT_BASE_URL");
    msAgentSessinId = System.getenv("AGENT_SESSION_ID");
    msVcenterUrl = msVcdaBaseUrl + "/api/v1/registered-vcenters";
    msTokenUrl = msVcenterUrl + "/%s/token/vcenter";
    msVcdaLivenessurl = msVcdaBaseUrl + "/api/v1/liveness";
    msVcdaReadinessurl = msVcdaBaseUrl + "/api/v1/readiness";
    moJsonParser = new JsonParser();
  }

  /**
   * Method to set the IP and port location of the publisher plug-in
   *
   * @param ip IP address of the remote publisher
   * @param port port number of the remote publisher
   * @param endpoint endpoint of the server
   * @throws Exception
   */
  public void setEndpoint(String ip, String port, String endpoint) throws Exception {
    if (ip == null || ip.isEmpty() || port == null || port.isEmpty()
        || endpoint == null || endpoint.isEmpty()) {
      throw new Exception("setEndpoint arguments cannot be empty or null");
    }

    msIp = ip;
    msEndpoint = endpoint;
    try {
      miPort = Integer.parseInt(port);
    } catch (Exception e) {
      mLogger.error("Port conversion exception: " + e);
      throw e;
    }
  }

  /**
   * Method to set user credentials to send to publisher for service authentication during the
   * WebSocket handshake
   *
   * @param userName the username to be sent to the publisher
   * @param password the password to be sent to the publisher
   */
  public void setCredentials(String userName, String password) {
    msUserName = userName;
    msPassword = password;
  }

  /**
   * Method to load a properties file and read the ip and port values to connect to remote
   * publisher
   *
   * @param configFilePathName path to the configuration file to be read
   * @param hostKey ip address key in the configuration file
   * @param portKey port number key in the configuration file
   * @param userNameKey username key in the configuration file
   * @param passwordKey password key in the configuration file
   * @throws IOException
   */
  public void setHostDetailsFromFile(String configFilePathName, String hostKey,
                                     String portKey, String userNameKey, String passwordKey) throws IOException {
    Properties configProp = new Properties();
    try (FileReader reader = new FileReader(configFilePathName)) {
      configProp.load(reader);
    }

    msIp = configProp.getProperty(hostKey, "localhost");

    String port = configProp.getProperty(portKey);
    if (port != null && !port.isEmpty()) {
      try {
        miPort = Integer.parseInt(port);
      } catch (Exception e) {
        mLogger.error("Port conversion exception: " + e);
        throw e;
      }
    }
    msUserName = configProp.getProperty(userNameKey);
    msPassword = configProp.getProperty(passwordKey);
  }

  @Override
  public boolean onStart() throws Exception {
    moSocket = new FastWSClientSocket(msIp, msEndpoint, miPort);
    // The URLs keep their constructor values. Only the re-read session ID affects later requests.
    msVcdaBaseUrl = System.getenv("AGENT_BASE_URL");
    msAgentSessinId = System.getenv("AGENT_SESSION_ID");
    String token = null;

    // Readiness is checked first, and liveness only if ready. The token is sent only when both
    // return 200 and a token is obtained. Otherwise the socket stays open without a handshake, and
    // the method still returns true.
    if (isAgentAvailable(msVcdaReadinessurl) && isAgentAvailable(msVcdaLivenessurl)) {
      if ((token = getTokenForVcenter()) != null) {
        // WS Handshake with the vCenter token
        moSocket.send(token.getBytes());
      }
    }

    return true;
  }

  /**
   * Returns the "id" of the first element of the registered-vcenters array. An empty array, a
   * non-array body or any failure yields null.
   */
  String getVcenterId() {

    String result = null;
    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

      HttpGet httpGet = new HttpGet(msVcenterUrl);

      String auth = "agent:" + msAgentSessinId;
      // Basic auth encodes ISO-8859-1 bytes in Base64. For example, "agent:abc" becomes
      // "YWdlbnQ6YWJj".
      byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
      String authHeader = "Basic " + new String(encodedAuth);
      httpGet.setHeader("Authorization", authHeader);

      try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
        HttpEntity entity = response.getEntity();

        if (entity != null) {
          result = EntityUtils.toString(entity);
          JsonArray jo = (JsonArray) moJsonParser.parse(result);
          Iterator<JsonElement> jsonIterator = jo.iterator();
          if (jsonIterator.hasNext()) {
            JsonElement currentElement = jsonIterator.next();
            return currentElement.getAsJsonObject().get("id").getAsString();
          }
        }
      } catch (Exception e) {
        mLogger.error("Failed to read registered vCenters: " + e);
      }
    } catch (Exception e) {
      mLogger.error("Failed to read registered vCenters: " + e);
    }
    return null;
  }

  String getTokenForVcenter() {

    // No token is requested when the vCenter id is unavailable.
    String vcenterId = getVcenterId();
    if (vcenterId == null) {
      return null;
    }
    String tokenurl = String.format(msTokenUrl, vcenterId);
    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

      HttpGet httpGet = new HttpGet(tokenurl);

      String auth = "agent:" + msAgentSessinId;
      byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
      String authHeader = "Basic " + new String(encodedAuth);
      httpGet.setHeader("Authorization", authHeader);

      try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
        HttpEntity entity = response.getEntity();

        int status = response.getStatusLine().getStatusCode();
        if (status != 200) {
          mLogger.error("vCenter token request failed with status " + status);
        } else if (entity != null) {
          String result = EntityUtils.toString(entity);
          // CRLF is appended to the raw response body, and the result is sent as the handshake
          // frame.
          return result + "\r\n";
        }
      } catch (Exception e) {
        mLogger.error("Failed to fetch vCenter token: " + e);
      }
    } catch (Exception e) {
      mLogger.error("Failed to fetch vCenter token: " + e);
    }
    return null;
  }

  /**
   * Returns true only for status 200. Any other status, or any exception, gives false. A new HTTP
   * client is opened per check.
   */
  boolean isAgentAvailable(String url) {

    try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

      HttpGet httpGet = new HttpGet(url);

      String auth = "agent:" + msAgentSessinId;
      byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
      String authHeader = "Basic " + new String(encodedAuth);
      httpGet.setHeader("Authorization", authHeader);

      try (CloseableHttpResponse response = httpclient.execute(httpGet)) {
        if (200 == response.getStatusLine().getStatusCode()) {
          return true;
        } else {
          return false;
        }
      } catch (Exception e) { }
    } catch (Exception e) { }
    return false;
  }

  @Override
  public void onStop() throws Exception {
    if (moSocket != null) {
      moSocket.close();
    }
  }

  @Override
  public void deflate() throws Exception {
  }

  @Override
  protected void execute() throws Exception {
    if(moSocket != null) {
      miBatchSize = 5000;
      while(miBatchSize > 0) {
        try {
          moSocket.receive();
          miPayloadLength = moSocket.getPayloadLength();
          msPayload = moSocket.getUncompressedPayload();

          mLogger.debug("Subscriber received message "+msPayload);
          Message message = new Message() {{
            setProducer("subscriber");
            setTopics("collector");
            setMessage(msPayload);
          }};
          postMessage(message);
          miBatchSize--;

        } catch (SocketTimeoutException ste) {
          mLogger.error("Caught exception: " + ste);
          reConnectToServer();
        } catch (IOException ioe) {
          mLogger.warn("Unexpected connection failure to server. Attempting to reconnect. Exception: " + ioe);
          reConnectToServer();
        }
      }
    } else {
      mLogger.error("Subscriber is not connected to the publisher");
      // The null branch retries the connection on every cycle, so reConnectToServer must tolerate
      // a null socket.
      reConnectToServer(); // This is so that we keep trying to connect on every cycle
    }
  }

  private void reConnectToServer() throws Exception {
    // The guard is needed because execute calls this method when no socket exists.
    if (moSocket != null) {
      moSocket.close(); // error-ed out socket
      moSocket = null;
    }
    onStart();
  }

  @Override
  public void register() throws Exception {
  }

  @Override
  public void unregister() throws Exception {
  }

  @Override
  public void cleanup() throws Exception {
    if (moSocket != null) {
      moSocket.close();
    }
  }
}
