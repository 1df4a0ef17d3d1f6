/*
 * Runs a WebSocket server that sends each posted message to the clients subscribed to its topic.
 * It keeps compressed and uncompressed subscribers in separate maps. On start, init takes the
 * first authentication plugin's authenticate(String) method and starts a server whose callbacks
 * lead back here. A client's first data goes to that method, whose comma-separated reply lists its
 * topics. The client's compression flag picks which map it joins. execute(Message) sends the
 * byte-array form to compressed subscribers and the message text's bytes to the others.
 */
package com.vmware.observability.network.websocket.fast;

import com.vmware.observability.common.LogMessageConstants;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.regular.ServerSocket;
import com.vmware.stellar.network.websocket.fast.FastWSServerSocket;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FastWSPublisher extends Daemon {

	/**
	 * Held as the general ServerSocket type; only start, close, setSocketToWriteOnlyMode and
	 * sendInLV are called on it.
	 */
	private ServerSocket moServerSocket = null;
	private String msIp;
	private int miPort;
	private PluginManager moPluginManager = null;
	private PluginInstance moPluginInstance;
	private Method moAuthMethod;

	// ConcurrentHashMap provides hashtable behavior and is thread safe. Clients are kept apart
	// by whether they asked for compressed payloads.
	private ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> mhtPublishCompressList = new ConcurrentHashMap<>();
	/**
	 * Same shape as the compressed map; one topic can have entries in both maps at once.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> mhtPublishNonCompressList = new ConcurrentHashMap<>();
	private static Log mLogger = LogFactory.getLog(FastWSPublisher.class);

	public FastWSPublisher() {
		super(mLogger);

		msIp = "::0";
		miPort = 3023;
	}

	/**
	 * Empty values are rejected before msIp is set; a bad port is logged with the exception and
	 * rethrown after msIp has already changed.
	 */
	public void setEndpoint(String psIp, String psPort) throws Exception {

		if (psIp == null || psIp.isEmpty() || psPort == null || psPort.isEmpty()) {
			throw new Exception(LogMessageConstants.gsSetEndpointArgumentsNotNull);
		}
		msIp = psIp;

		try {
			miPort = Integer.parseInt(psPort);
		} catch (Exception oEx) {
			mLogger.error(LogMessageConstants.gsPortConversionException,oEx);
			throw (oEx);
		}
	}

	public void init() throws Exception {
		
		try {
			moPluginManager = PluginManager.getInstance();
			moPluginInstance = (PluginInstance) moPluginManager
					.getPluginTypeList("com.vmware.stellar.plugin.Authenticate").get(0);
			// With no plugin the method stays null, and every client then fails authentication in
			// onClientReceive.
			if (moPluginInstance != null)
				moAuthMethod = moPluginInstance.getMethod("authenticate", String.class);
			else {
				mLogger.error("No authentication plugin configured.");
				moAuthMethod = null;
			}

			// This server reports with each received message whether the client wants compressed
			// data, and that flag reaches onClientReceive.
			moServerSocket = new FastWSServerSocket(msIp, miPort, 100) {

				@Override
				public void onConnect(SocketChannel poClient) {
					// Do nothing here, wait for the auth data.
				}

				@Override
				public void onClose(SocketChannel poClient) {

					onClientClose(poClient);
				}

				@Override
				public void onCloseAll() {

					onAllClientClose();
				}

				@Override
				public void onReceive(SocketChannel poClient, String psData, boolean pbCompressData) throws Exception {

					onClientReceive(poClient, psData, pbCompressData);
				}

			};

			moServerSocket.start();
		} catch (Exception oEx) {
			throw (oEx);
		}
	}

	/**
	 * Removes the client from each topic's deque in the given map and drops topics left empty;
	 * e.g. A alone on "cpu" means closing A removes the "cpu" key.
	 */
	private void closeClient(SocketChannel poClient, ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> phtPublishList) {
		Enumeration<String> oKeys = phtPublishList.keys();
		while (oKeys.hasMoreElements()) {
			String sTopicName = oKeys.nextElement();
			ConcurrentLinkedDeque<SocketChannel> oClientSocket = phtPublishList.get(sTopicName);
			oClientSocket.remove(poClient);
			if (oClientSocket.size() == 0) {
				phtPublishList.remove(sTopicName);
			}
		}
	}
	
	/**
	 * The client is purged from both maps because which map it joined is not recorded.
	 */
	private void onClientClose(SocketChannel poClient) {

		mLogger.info(LogMessageConstants.gsClientConnClosed);
		closeClient(poClient, mhtPublishCompressList);
		closeClient(poClient, mhtPublishNonCompressList);
	}

	/**
	 * Clears every deque and then the map itself.
	 */
	private void closeAllClients(ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> phtPublishList) {
		Enumeration<String> oKeys = phtPublishList.keys();
		while (oKeys.hasMoreElements()) {
			String sTopicName = oKeys.nextElement();
			phtPublishList.get(sTopicName).clear();
		}
		phtPublishList.clear();
	}
	private void onAllClientClose() {

		// All client connections are being terminated.
		mLogger.info(LogMessageConstants.gsAllClientConnClosed);
		closeAllClients(mhtPublishCompressList);
		closeAllClients(mhtPublishNonCompressList);
	}

	private void onClientReceive(SocketChannel poClient, String psData, boolean pbCompressData) throws Exception {

		// Runs before authentication, so the write-only switch happens whether or not the client
		// is accepted.
		moServerSocket.setSocketToWriteOnlyMode(poClient);

		String sTopicsList = (moAuthMethod == null) ? null : (String) moAuthMethod.invoke(moPluginInstance.getPluginClassObject(), psData);

		// A null or blank topic list means rejection; the client's remote address is written into
		// the log text, and the client is closed before the exception is thrown.
		if ((sTopicsList == null) || (sTopicsList.trim().length() == 0)) {
			mLogger.info(String.format(LogMessageConstants.gsClientAuthFailed,poClient.getRemoteAddress()));
			moServerSocket.close(poClient);
			throw new Exception("Authentication failed for the given credentials");
		}

		/* Got the approved list of topics */

		mLogger.info(String.format(LogMessageConstants.gsClientAuthSuccess,poClient.getRemoteAddress()));

		// E.g. "cpu, mem" gives trimmed topics "cpu" and "mem"; a repeated topic adds the client
		// twice to that deque.
		String[] aTopics = sTopicsList.split(",");
		String sTopic = null;
		ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> oPublishList = null;
		// true selects the compressed map, and false the uncompressed one.
		oPublishList = (pbCompressData==true?mhtPublishCompressList:mhtPublishNonCompressList);
		for (short iCtr = 0; iCtr < aTopics.length; iCtr++) {
			sTopic = aTopics[iCtr].trim();
			if (oPublishList.containsKey(sTopic)) { /* Already exists, append it */
				oPublishList.get(sTopic).addLast(poClient);
			} else { /* Add a new entry */
				// A new deque seeded with the client through an instance initializer.
				oPublishList.put(sTopic, new ConcurrentLinkedDeque<SocketChannel>() {
					{
						addLast(poClient); // Add initial value to create the list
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

			// Both maps are checked on their own, so one topic can reach both groups in one call.
			final ConcurrentLinkedDeque<SocketChannel> oClientsCompress = mhtPublishCompressList.get(poMessage.getTopic());
			final ConcurrentLinkedDeque<SocketChannel> oClientsNonCompress = mhtPublishNonCompressList.get(poMessage.getTopic());

			if (oClientsCompress != null) {
				moServerSocket.sendInLV(oClientsCompress, poMessage.getMessageAsByteArray());
			} 
			if (oClientsNonCompress != null) {
				// String.getBytes() with no argument encodes with the platform default charset.
				moServerSocket.sendInLV(oClientsNonCompress, poMessage.getMessage().getBytes());
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown.
			mLogger.error(e);
		}
		finally {
			
			poMessage = null;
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
		// Clears both maps after the server closes, even if the close callback already did.
		onAllClientClose();

		// References are nulled after both maps have been cleared.
		mhtPublishCompressList = null;
		mhtPublishNonCompressList = null;
		moAuthMethod = null;
		moServerSocket = null;
		moPluginManager = null;

		moPluginInstance = null;
	}
}
