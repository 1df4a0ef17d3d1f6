/*
 * Runs a plain server socket that authenticates each client's message through a plugin and
 * forwards bus messages unchanged to the channels subscribed to each message's topic. onStart
 * calls init, which looks up the authenticate method and starts the server. The server callbacks
 * add and remove channels in mhtPublishList, which execute(Message) reads to fan out. setEndpoint
 * must run before onStart to take effect, since init reads msIp and miPort.
 */
package com.vmware.observability.network.regular;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.regular.ServerSocket;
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

public class Publisher extends Daemon {
	
	private ServerSocket moServerSocket = null;
	private PluginManager moPluginManager = null;
	private PluginInstance moPluginInstance;
	private String msIp;
	private int miPort;
	private Method moAuthMethod;
	/**
	 * Maps each topic to its subscribed channels; the server callbacks edit it and
	 * execute(Message) reads it.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> mhtPublishList = 
			new ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>>();
	private static Log mLogger = LogFactory.getLog(Publisher.class);
	
	public Publisher() {
		super(mLogger);
		msIp = "::0";
		miPort = 3023; 
	}
	
	public void setEndpoint(String ip, String port) throws Exception {
		if(ip == null || ip.isEmpty() || (port == null || port.isEmpty())) {
			throw new Exception("setEndpoint arguments cannot be empty or null");
		}
		msIp = ip;
		try {
			// A non-numeric port throws NumberFormatException, logged and rethrown after msIp has
			// already been replaced.
			miPort = Integer.parseInt(port);
		} catch(Exception ex) {
			mLogger.error("Port conversion exception: "+ex);
			throw ex;
		}
	}
	
	public void init() throws Exception {
		try {
			moPluginManager = PluginManager.getInstance();
			moPluginInstance = (PluginInstance) moPluginManager.getPluginTypeList("com.vmware.stellar.plugin.Authenticate").get(0);
			// With no plugin the server still starts, but moAuthMethod stays null, so
			// onClientReceive rejects every client.
			if(moPluginInstance != null) {
				moAuthMethod = moPluginInstance.getMethod("authenticate", new Class[] {String.class});
			}else {
				mLogger.error("No authentication plugin configured.");
				moAuthMethod = null;
			}
			// The callbacks delegate to the private methods below; onConnect does nothing because
			// subscription waits for the client's credentials.
			moServerSocket = new ServerSocket(msIp, miPort, 100) {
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
		} catch(Exception ex) {
			throw ex;
		}
	}

	/**
	 * Takes the socket out of every topic and removes the topics it leaves empty, so publishing to
	 * them stops at the null lookup.
	 */
	private void onClientClose(SocketChannel socket) {
		Enumeration<String> topics = mhtPublishList.keys();
		while(topics.hasMoreElements()) {
			String topic = topics.nextElement();
			ConcurrentLinkedDeque<SocketChannel> clients = mhtPublishList.get(topic); 
			clients.remove(socket);
			if(clients.size() == 0) {
				mhtPublishList.remove(topic);
			}
		}
	}
	
	/**
	 * Clears each deque and then the map, leaving no subscriber for any topic.
	 */
	private void onAllClientClose() {
		Enumeration<String> keys = mhtPublishList.keys();
		while(keys.hasMoreElements()) {
			mhtPublishList.get(keys.nextElement()).clear();
		}
		mhtPublishList.clear();
	}
	
	/**
	 * The client's text goes to authenticate as its single argument, and the returned
	 * comma-separated list, trimmed per entry, becomes its topics. Example: " cpu ,mem" subscribes
	 * to "cpu" and "mem". A null or blank result closes the socket and throws.
	 */
	private void onClientReceive(SocketChannel socket, String data) throws Exception {
		moServerSocket.setSocketToWriteOnlyMode(socket);
		String topicList = (moAuthMethod == null) ? null : (String) moAuthMethod.invoke(moPluginInstance.getPluginClassObject(), data);
		if(topicList == null || topicList.trim().length() == 0) {
			mLogger.info("Client authentication failed");
			moServerSocket.close(socket);
			throw new Exception("Authentication failed for the given credentials");
		}
		
		mLogger.info("Client authenticated successfully");
		String[] topics = topicList.split(",");
		String topic = null;
		for(short index = 0; index < topics.length; index++) {
			topic = topics[index].trim();
			if(mhtPublishList.containsKey(topic)) {
				mhtPublishList.get(topic).addLast(socket);
			}else {
				mhtPublishList.put(topic, new ConcurrentLinkedDeque<SocketChannel>() {
					{
						addLast(socket);
					}
				});
			}
		}
	}
	/**
	 * Exceptions from init reach the caller instead of producing false.
	 */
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

	protected void execute(Message message) throws Exception {
		/*
		 * Get the topic from the incoming message 
		 * Check if the topic is present inside registered clients
		 * If yes, publish to all the subscribed clients
		 * else discard the message and ignore
		 */
		
		try {
		    ConcurrentLinkedDeque<SocketChannel> clients = mhtPublishList.get(message.getTopic());
		    if(clients != null) {
		        mLogger.debug("Payload length: "+ message.getMessageAsByteArray().length);
		        // The bytes are sent as received, without wrapping; any failure is logged and the
		        // message is dropped.
		        moServerSocket.sendInLV(clients, message.getMessageAsByteArray());
		    }
		} catch(Exception e) {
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

	/**
	 * Closes the server, empties the subscriptions, then nulls every reference.
	 */
	@Override
	public void cleanup() throws Exception {
		// The server stops listening and closes its clients first.
		if (moServerSocket != null)
			moServerSocket.close();
		onAllClientClose();
		mhtPublishList = null;
		moAuthMethod = null;
		moServerSocket = null;
		moPluginManager = null;
		moPluginInstance = null;
	}
}
