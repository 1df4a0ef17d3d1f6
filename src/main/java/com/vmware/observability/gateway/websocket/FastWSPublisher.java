/*
 * Runs a WebSocket server that authenticates each client through a plugin and forwards bus
 * messages to the clients subscribed to each message's topic. onStart calls init, which finds the
 * authenticate method and starts the server socket, and then builds the provider tags. The
 * server's callbacks feed onClientReceive, onClientClose and onAllClientClose, which all edit
 * mhtPublishList, the map from topic to client channels. execute(Message) reads that map, wraps
 * the payload with the topic's provider tag and sends it. setEndpoint takes effect only if called
 * before onStart, because init reads msIp and miPort when it builds the server.
 */
package com.vmware.observability.gateway.websocket;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.common.LogMessageConstants;
import com.vmware.observability.gateway.utils.Constants;
import com.vmware.observability.gateway.utils.Enums;
import com.vmware.stellar.common.Message;
import com.vmware.stellar.common.Prints;
import com.vmware.stellar.network.regular.ServerSocket;
import com.vmware.stellar.network.websocket.fast.FastWSServerSocket;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FastWSPublisher extends Daemon {

	private ServerSocket moServerSocket = null;
	private PluginManager moPluginManager = null;
	private PluginInstance moPluginInstance;
	private String msIp;
	private int miPort;
	private Method moAuthMethod;
	/**
	 * Maps a provider name to the JSON tag placed under "provider" in each outgoing payload;
	 * initializeJsonTags fills it and execute(Message) only reads it.
	 */
	private HashMap<String, JsonElement> mhmTopicTags;
	/**
	 * Maps each topic to its subscribed channels; the server callbacks add and remove sockets
	 * here, and execute(Message) reads it to fan out.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> mhtPublishList = new ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>>();
	private static Log mLogger = LogFactory.getLog(FastWSPublisher.class);

	public FastWSPublisher() {
		super(mLogger);
		mhmTopicTags = new HashMap<String, JsonElement>();
		// Defaults are the IPv6 wildcard address and port 3023, kept unless setEndpoint replaces
		// them.
		msIp = "::0";
		miPort = 3023;
	}

	public void setEndpoint(String ip, String port) throws Exception {
		if (ip == null || ip.isEmpty() || (port == null || port.isEmpty())) {
			throw new Exception(LogMessageConstants.gsSetEndpointArgumentsNotNull);
		}
		msIp = ip;
		try {
			// A non-numeric port such as "30a3" throws NumberFormatException, which is logged and
			// rethrown after msIp has already been replaced.
			miPort = Integer.parseInt(port);
		} catch (Exception ex) {
			mLogger.error(LogMessageConstants.gsPortConversionException + ex);
			throw ex;
		}
	}

	public void init() throws Exception {
		try {
			moPluginManager = PluginManager.getInstance();
			// Takes the first plugin registered under the authenticate type; its
			// authenticate(String) method is looked up once here and reused for every client.
			moPluginInstance = (PluginInstance) moPluginManager.getPluginTypeList("com.vmware.stellar.plugin.Authenticate").get(0);
			if (moPluginInstance == null) {
				moAuthMethod = null;
				throw new Exception(com.vmware.observability.authn.LogMessageConstants.gsAuthPluginNotConfigured);
			} else {
				moAuthMethod = moPluginInstance.getMethod("authenticate", new Class[] { String.class });
			}
			// Each callback delegates to a private method of this class, so every change to
			// mhtPublishList happens there; onConnect does nothing because a client subscribes
			// only once it sends credentials.
			moServerSocket = new FastWSServerSocket(msIp, miPort, 100) {

				@Override
				public void onConnect(SocketChannel socket) {
				}

				@Override
				public void onClose(SocketChannel socket) {
					onClientClose(socket);
				}

				@Override
				public void onCloseAll() {
					onAllClientClose();
				}

				@Override
				public void onReceive(SocketChannel socket, String data, boolean compressData) throws Exception {
					onClientReceive(socket, data);
				}
			};
			moServerSocket.start();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Removes the closed socket from every topic's deque and drops any topic left empty, so
	 * execute(Message) finds no entry for it. Example: with a→[s1,s2] and b→[s1], closing s1
	 * leaves a→[s2] and removes b.
	 */
	private void onClientClose(SocketChannel socket) {
		mLogger.info("Client connection closed");
		Enumeration<String> topics = mhtPublishList.keys();
		while (topics.hasMoreElements()) {
			String topic = topics.nextElement();
			ConcurrentLinkedDeque<SocketChannel> clients = mhtPublishList.get(topic);
			clients.remove(socket);
			if (clients.size() == 0) {
				mhtPublishList.remove(topic);
			}
		}
	}

	/**
	 * Called when the server closes all clients and from cleanup; it leaves no subscriber for any
	 * topic.
	 */
	private void onAllClientClose() {
		Enumeration<String> keys = mhtPublishList.keys();
		while (keys.hasMoreElements()) {
			mhtPublishList.get(keys.nextElement()).clear();
		}
		mhtPublishList.clear();
	}

	/**
	 * Treats the client's text as its credentials: the plugin's authenticate method receives it
	 * and returns a comma-separated topic list. A null or blank result, or no auth method, closes
	 * the socket and throws. Example: "metrics, logs" subscribes the socket to "metrics" and
	 * "logs" after trimming, while "metrics," yields only "metrics" because split drops trailing
	 * empty strings.
	 */
	private void onClientReceive(SocketChannel socket, String data) throws Exception {
		moServerSocket.setSocketToWriteOnlyMode(socket);
		String topicList = (moAuthMethod == null) ? null : (String) moAuthMethod.invoke(moPluginInstance.getPluginClassObject(), data);
		if (topicList == null || topicList.trim().length() == 0) {
			mLogger.info("Client authentication failed");
			moServerSocket.close(socket);
			throw new Exception("Authentication failed for the given credentials");
		}

		mLogger.info("Client authenticated successfully");
		String[] topics = topicList.split(",");
		String topic = null;
		for (short index = 0; index < topics.length; index++) {
			topic = topics[index].trim();
			// Appends to the topic's existing deque, or creates one that holds just this socket
			// through an instance initializer.
			if (mhtPublishList.containsKey(topic)) {
				mhtPublishList.get(topic).addLast(socket);
			} else {
				mhtPublishList.put(topic, new ConcurrentLinkedDeque<SocketChannel>() {
					{
						addLast(socket);
					}
				});
			}
		}
	}

	@Override
	public boolean onStart() throws Exception {

		try {
			init();
			initializeJsonTags();
		} catch (Exception e) {
			Prints.printObjectState(FastWSPublisher.class, this, mLogger);
			mLogger.error(e.getMessage(), e);
			return false;
		}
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

	/**
	 * Messages whose topic has no subscribers are skipped. The payload must parse to a JSON object
	 * and the topic must name an EnumProvider constant; otherwise the exception is caught, only
	 * its message is logged and the message is lost. The output shape is {"provider": tag, "data":
	 * original object}.
	 */
	protected void execute(Message message) throws Exception {

		try {
			ConcurrentLinkedDeque<SocketChannel> clients = mhtPublishList.get(message.getTopic());
			if (clients != null) {
				// Create json object to enhance the payload
				JsonParser moJsonParser = new JsonParser();
				JsonObject finaljson = new JsonObject();
				JsonObject jsonObject = (JsonObject) moJsonParser.parse(message.getMessage());
				// If the enum value is neither "OBS" nor "gw_span", get returns null and the
				// provider field is written as JSON null.
				finaljson.add("provider",
						mhmTopicTags.get(Enums.EnumProvider.valueOf(message.getTopic()).value()));
				finaljson.add("data", jsonObject);
				moServerSocket.sendInLV(clients, finaljson.toString().getBytes());
				int payloadLength = finaljson.toString().getBytes().length;
				// The size check runs after sending, so an oversized payload is still delivered
				// and only logged in full as a warning.
				if (payloadLength > Constants.giOneMb) {
					mLogger.warn(String.format(" Payload is greater than 1MB : %s", finaljson.toString()));
				}
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Payload length: " + finaljson.toString().getBytes().length);
				}
			}
		} catch (Exception e) {
			mLogger.error(e.getMessage());
		}
		message = null;
	}

	/*
	 * Create Json tags for the OBS and gw_span providers and keep them in the
	 * map. The matching tag is added to each Json payload before posting.
	 */
	void initializeJsonTags() {

		HashMap<String, String> obsValues = new HashMap<>();
		obsValues.put("type", "OBS");
		obsValues.put("id_value", "obs");
		mhmTopicTags.put("OBS", moGsonobj.toJsonTree(obsValues));

		HashMap<String, String> spanValues = new HashMap<>();
		spanValues.put("type", "GW_SPAN");
		spanValues.put("id_value", "gw_span");
		// The timestamp is taken once, when onStart builds the tags, so every gw_span payload
		// carries that same startup time.
		spanValues.put("timestamp", String.valueOf(System.currentTimeMillis()));
		mhmTopicTags.put("gw_span", moGsonobj.toJsonTree(spanValues));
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
		// Clears the subscriptions directly as well, so the map is empty whichever callbacks the
		// server's close triggers; every reference is then dropped.
		onAllClientClose();
		mhtPublishList = null;
		moAuthMethod = null;
		moServerSocket = null;
		moPluginManager = null;
		moPluginInstance = null;
	}

	/**
	 * Being static, it is initialized with the class, before any instance's initializeJsonTags
	 * uses it.
	 */
	private static final Gson moGsonobj = new Gson();
}
