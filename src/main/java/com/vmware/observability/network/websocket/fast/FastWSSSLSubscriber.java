package com.vmware.observability.network.websocket.fast;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.secure.SSLClientSocket;
import com.vmware.stellar.network.websocket.fast.FastSSLWSClientSocket;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Daemon that opens an SSL WebSocket to the publisher, sends JSON credentials as the first frame,
 * and posts each received payload as a message on the "metrics" topic.
 */
public class FastWSSSLSubscriber extends Daemon {
  // connection and credential settings for the remote publisher
  private String msIp;
  private int miPort;
  private String msEndpoint;
  private String msUserName;
  private String msPassword;

  // variables for the client socket and reading data from the socket
  private SSLClientSocket moSocket = null;
  private String msPayload = null;
  private int miPayloadLength;
  private int miBatchSize = 0;
  private static Log mLogger = LogFactory.getLog(FastWSSSLSubscriber.class);

  /**
   * Defaults apply until setEndpoint or setHostDetailsFromFile overrides them. Credentials start
   * empty rather than null.
   */
  public FastWSSSLSubscriber() {
    super(mLogger);
    miPayloadLength = 0;
    msIp = "localhost";
    miPort = 3023;
    msEndpoint = "/observability";
    msUserName = "";
    msPassword = "";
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
    // All three arguments are checked before any field changes, so a rejected call keeps the
    // previous settings.
    if (ip == null || ip.isEmpty() || port == null || port.isEmpty()
        || endpoint == null || endpoint.isEmpty()) {
      throw new Exception("setEndpoint arguments cannot be empty or null");
    }

    // The ip and endpoint are stored before the port is parsed. A non-numeric port throws after
    // they have changed, and the old port is kept.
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

    // A missing host key falls back to "localhost". A missing or empty port keeps the current
    // port.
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
    // Absent keys leave these empty.
    msUserName = configProp.getProperty(userNameKey, "");
    msPassword = configProp.getProperty(passwordKey, "");
  }

  @Override
  public boolean onStart() throws Exception {
    // A new socket is built on every call, which is what lets reConnectToServer replace a failed
    // one.
    moSocket = new FastSSLWSClientSocket(msIp, msEndpoint, miPort);

    // WS Handshake with username and credentials, ended by CRLF
    String authPayload = String.format(
        "{ \"userName\": \"%s\" , \"password\": \"%s\" } \r\n",
        escapeJson(msUserName), escapeJson(msPassword));
    // Credentials must go out before execute starts receiving. getBytes uses the platform default
    // charset.
    moSocket.send(authPayload.getBytes());

    return true;
  }

  private static String escapeJson(String value) {
    if (value == null) {
      return "";
    }
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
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
      // Each execute call ends only after 5000 payloads are posted. Failed receives do not
      // decrement the counter, so reconnects do not shorten the batch.
      miBatchSize = 5000;
      while(miBatchSize > 0) {
        try {
          moSocket.receive();
          miPayloadLength = moSocket.getPayloadLength();
          msPayload = moSocket.getUncompressedPayload();

          // The initializer reads msPayload when the message is built, so each message holds the
          // payload just received.
          Message message = new Message() {{
            setProducer("subscriber");
            setTopics("metrics");
            setMessage(msPayload);
          }};
          postMessage(message);
          miBatchSize--;

        } catch (SocketTimeoutException ste) {
          // A timeout is handled like any IO failure: the socket is closed and reopened, and the
          // credentials are sent again.
          mLogger.error("Caught exception: " + ste);
          reConnectToServer();
        } catch (IOException ioe) {
          mLogger.warn("Unexpected connection failure to server. Attempting to reconnect. Exception: " + ioe);
          reConnectToServer();
        }
      }
    } else {
      mLogger.error("Subscriber is not connected to the publisher");
      onStart();
    }
  }

  private void reConnectToServer() throws Exception {
    moSocket.close(); // error-ed out socket
    moSocket = null;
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
