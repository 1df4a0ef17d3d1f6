/*
 * Connects to a TLS publisher and sends the user name and password as one JSON line ending in
 * CRLF. It then reads payloads and reposts each as a message on the "metrics" topic. Host, port
 * and credentials come from setEndpoint and setCredentials or from a properties file, and are read
 * only when onStart opens the connection. Each execute call posts 5000 payloads, and any timeout
 * or I/O error closes the socket and reconnects through onStart, which sends the credentials
 * again.
 */
package com.vmware.observability.network.secure;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.secure.SSLClientSocket;
import com.vmware.stellar.plugin.Daemon;

import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLSubscriber extends Daemon {

	private SSLClientSocket moSocket = null;
	private String msIp;
	private int miPort;
	private String msUserName;
	private String msPassword;
	/**
	 * Set just before each Message is built, because the anonymous Message initializer reads this
	 * field.
	 */
	private String msPayload = null;
	private int miPayloadLength = 0;
	/**
	 * Counts down the payloads left in the current execute call.
	 */
	private int miBatchSize = 0;
	private static Log mLogger = LogFactory.getLog(SSLSubscriber.class);

	public SSLSubscriber() {
		super(mLogger);

		msIp = "localhost";
		miPort = 3023;

		msUserName = "";
		msPassword = "";
	}

	public void setEndpoint(String psIp, String psPort) throws Exception {

		if (psIp == null || psIp.isEmpty() || psPort == null || psPort.isEmpty()) {
			throw new Exception("setEndpoint arguments cannot be empty or null");
		}
		msIp = psIp;

		try {
			miPort = Integer.parseInt(psPort);
		} catch (Exception oEx) {
			mLogger.error("Port conversion exception: " + oEx);
			throw (oEx);
		}
	}

	/**
	 * No checks here; a null value is later sent as the text null, e.g. "userName": "null".
	 */
	public void setCredentials(String psUserName, String psPassword) {

		msUserName = psUserName;
		msPassword = psPassword;
	}

	/**
	 * A missing host key falls back to "localhost", and a missing or empty port keeps the current
	 * port. Missing user or password keys set those fields to null. The reader is closed by
	 * try-with-resources before the values are read.
	 */
	public void setHostDetailsFromFile(String psConfigFilePathName, String psHostKey, String psPortKey,
			String psUserNameKey, String psPasswordKey) throws IOException {

		Properties oConfigProp = new Properties();
		try (FileReader oFileReader = new FileReader(psConfigFilePathName)) {
			oConfigProp.load(oFileReader);
		}
		String sPort;

		msIp = oConfigProp.getProperty(psHostKey, "localhost");
		sPort = oConfigProp.getProperty(psPortKey);
		if ((sPort != null) && (!sPort.isEmpty())) {
			try {
				miPort = Integer.parseInt(sPort);
			} catch (Exception oEx) {
				mLogger.error("Port conversion exception: " + oEx);
				throw (oEx);
			}
		}

		msUserName = oConfigProp.getProperty(psUserNameKey);
		msPassword = oConfigProp.getProperty(psPasswordKey);
	}

	@Override
	public boolean onStart() throws Exception {

		// A fresh socket on each call, so a reconnect through onStart gets a new connection.
		moSocket = new SSLClientSocket(msIp, miPort);

		// CRLF ends the message.
		String sPayload = String.format("{ \"userName\": \"%s\" , \"password\": \"%s\" } \r\n", escapeJson(msUserName),
				escapeJson(msPassword));
		moSocket.send(sPayload.getBytes());

		return true;
	}

	/**
	 * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled;
	 * e.g. \" becomes \\ then \\\".
	 */
	private static String escapeJson(String psValue) {
		return psValue == null ? null : psValue.replace("\\", "\\\\").replace("\"", "\\\"");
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
			miBatchSize = 5000;

			// The counter drops only after a payload is posted, so timeouts and reconnects do not
			// use up the batch.
			while (miBatchSize > 0) {
				try {
					moSocket.receive();
					miPayloadLength = moSocket.getPayloadLength();
					msPayload = moSocket.getUncompressedPayload();

					// The instance initializer sets producer "subscriber", topic "metrics" and the
					// payload read above.
					Message message = new Message() {
						{
							setProducer("subscriber");
							setTopics("metrics");
							setMessage(msPayload);
						}
					};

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
		}
	}

	/**
	 * If onStart cannot connect, the exception leaves execute; moSocket stays null if the socket
	 * was never made, and later execute calls only log.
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
