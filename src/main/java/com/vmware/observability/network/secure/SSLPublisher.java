/*
 * Runs a TLS server that lets clients subscribe to topics and sends each posted message to the
 * clients of its topic. On start, init takes the first authentication plugin and its
 * authenticate(String) method, then starts a server socket whose callbacks lead back into this
 * class. A client's first received data goes to that method, and a non-empty comma-separated reply
 * lists the topics the client joins. A null or blank reply closes the client instead. The
 * topic-to-client map is written by the socket callbacks, read by execute(Message), and emptied as
 * clients or the server close.
 */
package com.vmware.observability.network.secure;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.secure.SSLServerSocket;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.lang.reflect.Method;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tlschannel.TlsChannel;

public class SSLPublisher extends Daemon {

	/**
	 * Created only by init and set back to null by cleanup, so execute(Message) needs onStart to
	 * have run first.
	 */
	private SSLServerSocket moServerSocket = null;
	private String msIp;
	private int miPort;
	private PluginManager moPluginManager = null;
	private PluginInstance moPluginInstance;
	private Method moAuthMethod;
	/**
	 * Maps a topic name to the TLS channels subscribed to it; a topic whose deque empties is
	 * removed, so a null lookup means nobody listens.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedDeque<TlsChannel>> mhtPublishList = new ConcurrentHashMap<>();
	private static Log mLogger = LogFactory.getLog(SSLPublisher.class);

	public SSLPublisher() {
		super(mLogger);

		// "::0" is the IPv6 any-address, so the default listens on all interfaces at port 3023
		// until setEndpoint runs, which must happen before onStart.
		msIp = "::0";
		miPort = 3023;
	}

	/**
	 * Both arguments must be non-empty; msIp is stored before the port is parsed, so a port such
	 * as "30a3" logs and rethrows NumberFormatException with the new IP already kept.
	 */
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

	public void init() throws Exception {

		try {
			moPluginManager = PluginManager.getInstance();
			moPluginInstance = (PluginInstance) moPluginManager
					.getPluginTypeList("com.vmware.stellar.plugin.Authenticate").get(0);
			// With no plugin the method stays null, and onClientReceive then rejects every client.
			if (moPluginInstance != null)
				moAuthMethod = moPluginInstance.getMethod("authenticate", String.class);
			else {
				mLogger.error("No authentication plugin configured.");
				moAuthMethod = null;
			}

			// The anonymous subclass forwards each socket event to a private handler here, so all
			// of them share mhtPublishList.
			moServerSocket = new SSLServerSocket(msIp, miPort, 100) {

				@Override
				public void onConnect(TlsChannel poClient) {
					// Do nothing here, wait for the auth data.
				}

				@Override
				public void onClose(TlsChannel poClient) {

					onClientClose(poClient);
				}

				@Override
				public void onCloseAll() {

					onAllClientClose();
				}

				@Override
				public void onReceive(SelectionKey poKey, String psData) throws Exception {

					onClientReceive(poKey, psData);
				}

			};

			moServerSocket.start();
		} catch (Exception oEx) {
			throw (oEx);
		}
	}

	/**
	 * Drops the client from every topic and removes any topic left empty; e.g. with A alone on
	 * "cpu" and A plus B on "mem", closing A removes "cpu" and leaves "mem" with B.
	 */
	private void onClientClose(TlsChannel poClient) {

		Enumeration<String> oKeys = mhtPublishList.keys();
		while (oKeys.hasMoreElements()) {
			String sTopicName = oKeys.nextElement();
			ConcurrentLinkedDeque<TlsChannel> oClientSocket = mhtPublishList.get(sTopicName);
			oClientSocket.remove(poClient);
			if (oClientSocket.size() == 0) {
				mhtPublishList.remove(sTopicName);
			}
		}
	}

	/**
	 * Empties each deque and then the map, so execute(Message) finds no listeners for any topic.
	 */
	private void onAllClientClose() {

		Enumeration<String> oKeys = mhtPublishList.keys();
		while (oKeys.hasMoreElements()) {
			String sTopicName = oKeys.nextElement();
			mhtPublishList.get(sTopicName).clear();
		}
		mhtPublishList.clear();
	}

	private void onClientReceive(SelectionKey poKey, String psData) throws Exception {

		// The key carries the TLS channel as its attachment, while the write-only switch below
		// takes the key's raw SocketChannel.
		final TlsChannel oClient = (TlsChannel) poKey.attachment();

		moServerSocket.setSocketToWriteOnlyMode((SocketChannel) poKey.channel());

		// The data is passed as-is to the plugin's authenticate method, invoked on the plugin's
		// class object; a null method gives a null topic list.
		String sTopicsList = (moAuthMethod == null) ? null : (String) moAuthMethod.invoke(moPluginInstance.getPluginClassObject(), psData);

		// A blank reply such as "  " counts as a failure; the client is closed before the
		// exception is thrown.
		if ((sTopicsList == null) || (sTopicsList.trim().length() == 0)) {
			mLogger.info("Client authentication failed");
			moServerSocket.close(oClient);
			throw new Exception("Authentication failed for the given credentials");
		}

		/* Got the approved list of topics */

		mLogger.info("Client authenticated successfully");

		// E.g. "cpu, mem" yields topics "cpu" and "mem" after trimming; a topic listed twice adds
		// the client to that deque twice.
		String[] aTopics = sTopicsList.split(",");
		String sTopic = null;
		for (short iCtr = 0; iCtr < aTopics.length; iCtr++) {
			sTopic = aTopics[iCtr].trim();
			if (mhtPublishList.containsKey(sTopic)) { /* Already exists, append it */
				mhtPublishList.get(sTopic).addLast(oClient);
			} else { /* Add a new entry */
				// A new deque seeded with the client through an instance initializer.
				mhtPublishList.put(sTopic, new ConcurrentLinkedDeque<TlsChannel>() {
					{
						/* Add initial value to create the list */
						addLast(oClient);
					}
				});
			}
		}
	}

	@Override
	public boolean onStart() throws Exception {

		init();

		return true;
	}

	@Override
	public void onStop() throws Exception {

	}

	@Override
	public void deflate() throws Exception {

	}

	@Override
	protected void execute() throws Exception {

	}

	@Override
	protected void execute(Message poMessage) throws Exception {

		// Send the message to the client
		try {

			// The message topic selects the deque; a null result means no subscribers, and the
			// message is dropped.
			final ConcurrentLinkedDeque<TlsChannel> oClients = mhtPublishList.get(poMessage.getTopic());

			if (oClients != null) {
				mLogger.debug("Payload length: "+poMessage.getMessageAsByteArray().length);
				moServerSocket.sendInLV(oClients, poMessage.getMessageAsByteArray());
			}

		} catch (Exception e) {
			// Send errors are logged and swallowed, so execute(Message) never rethrows them.
			mLogger.error(e);
			e.printStackTrace();
		}
	}

	@Override
	public void register() throws Exception {
	}

	@Override
	public void unregister() throws Exception {
	}

	@Override
	public void cleanup() throws Exception {

		// The server stops listening and closes its clients first.
		if (moServerSocket != null)
			moServerSocket.close();
		// Runs after close so the map is emptied even if the close callback did not run.
		onAllClientClose();

		// Fields are nulled after the socket is closed and the map cleared.
		mhtPublishList = null;
		moAuthMethod = null;
		moServerSocket = null;
		moPluginManager = null;

		moPluginInstance = null;
	}
}
