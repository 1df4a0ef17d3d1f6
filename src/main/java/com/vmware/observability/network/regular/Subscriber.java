/*
 * Connects to a publisher as a client, sends JSON credentials, then receives payloads and posts
 * each one onto the local bus as a Message on topic "metrics". The endpoint and credentials come
 * from setEndpoint, setCredentials or setHostDetailsFromFile and are read only when onStart opens
 * the socket. execute pulls up to 5000 payloads per call. When the connection times out or fails,
 * it reconnects and resends the credentials.
 */
package com.vmware.observability.network.regular;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.regular.ClientSocket;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Subscriber extends Daemon {

	private ClientSocket moSocket = null;
	private String msPayload = null;
	private String msIp;
	private int miPort;
	private String msUserName;
	private String msPassword;
	private int miPayloadLength;
	private int miBatchSize = 0;
	private static Log mLogger = LogFactory.getLog(Subscriber.class);

	public Subscriber() {
		super(mLogger);
		miPayloadLength = 0;
		msIp = "localhost";
		miPort = 3023;
		msUserName = "";
		msPassword = "";
	}

	public void setEndpoint(String ip, String port) throws Exception {
		if (ip == null || ip.isEmpty() || (port == null || port.isEmpty())) {
			throw new Exception("setEndpoint arguments cannot be empty or null");
		}
		msIp = ip;
		try {
			// A non-numeric port throws NumberFormatException, logged and rethrown after msIp has
			// already been replaced.
			miPort = Integer.parseInt(port);
		} catch (Exception ex) {
			mLogger.error("Port conversion exception: " + ex);
			throw ex;
		}
	}

	public void setCredentials(String userName, String password) {
		msUserName = userName;
		msPassword = password;
	}

	public void setHostDetailsFromFile(String configFilePathName, String hostKey, String portKey, String userNameKey,
			String passwordKey) throws IOException {
		Properties configProp = new Properties();
		try (FileReader reader = new FileReader(configFilePathName)) {
			configProp.load(reader);
		}
		// A missing host falls back to localhost, a missing or empty port leaves the current port,
		// and missing user or password keys set them to null.
		msIp = configProp.getProperty(hostKey, "localhost");
		String port = configProp.getProperty(portKey);
		if (port != null && !port.isEmpty()) {
			try {
				miPort = Integer.parseInt(port);
			} catch (Exception ex) {
				mLogger.error("Port conversion exception: " + ex);
				throw ex;
			}
		}
		msUserName = configProp.getProperty(userNameKey);
		msPassword = configProp.getProperty(passwordKey);
	}

	@Override
	public boolean onStart() throws Exception {
		moSocket = new ClientSocket(msIp, miPort);
		// Credentials go out as the first message, which the publisher hands to its auth plugin. A
		// null user or password is formatted as the text null. CRLF ends the message.
		String authPayload = String.format("{ \"userName\": \"%s\" , \"password\": \"%s\" } \r\n", escapeJson(msUserName),
				escapeJson(msPassword));
		moSocket.send(authPayload.getBytes());
		return true;
	}

	// Escapes backslashes and quotes so credentials cannot break the JSON payload
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first; in the reverse order the backslash added before a quote
		// would itself be doubled, turning a"b into a\\"b instead of a\"b.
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
		if (moSocket != null) {
			// Reset on every call, so each execute handles at most 5000 payloads; only successful
			// receives count down.
			miBatchSize = 5000;
			while (miBatchSize > 0) {
				try {
					moSocket.receive();
					miPayloadLength = moSocket.getPayloadLength();
					msPayload = moSocket.getUncompressedPayload();
					mLogger.trace("Payload length is :: " + miPayloadLength);
					// The instance initializer reads msPayload at construction, so each Message
					// keeps the payload just received.
					Message message = new Message() {
						{
							setProducer("subscriber");
							setTopics("metrics");
							setMessage(Subscriber.this.msPayload);
						}
					};
					postMessage(message);
					miBatchSize--;
				} catch (SocketTimeoutException ste) {
					mLogger.error("Caught exception: " + ste);
					// Reconnecting reruns onStart, which also resends the credentials; the loop
					// then goes on with the same remaining count.
					reConnectToServer();
				} catch (IOException ioe) {
					mLogger.warn("Unexpected connection failure to server. Attempting to reconnect. Exception: " + ioe);
					reConnectToServer();
				}
			}
		} else {
			mLogger.error("Subscriber is not connected to the publisher");
		}
	}

	/**
	 * Errors from closing or reconnecting are raised inside execute's catch blocks, so they are
	 * not caught there and leave execute.
	 */
	private void reConnectToServer() throws Exception {
		moSocket.close();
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
