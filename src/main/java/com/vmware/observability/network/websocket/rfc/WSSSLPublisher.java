/*
 * Runs a TLS WebSocket server that authenticates each client from the first text it sends and then
 * delivers published messages to the clients subscribed to each topic. setEndpoint may change the
 * address, and onStart runs init to resolve the authentication plugin and start an
 * SSLWSServerSocket. The server's receive and close callbacks update the shared mhtPublishList map
 * from topic to TlsChannel, and execute(Message) reads that map to pick recipients. cleanup closes
 * the server and releases all fields.
 */
package com.vmware.observability.network.websocket.rfc;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.websocket.rfc.SSLWSServerSocket;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.lang.reflect.Method;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tlschannel.TlsChannel;

public class WSSSLPublisher extends Daemon
{
    private String msIp;
    private int miPort;
    private SSLWSServerSocket moServerSocket = null;
    private PluginManager moPluginManager = null;
    private PluginInstance moPluginInstance;
    private Method moAuthMethod;
    /**
     * Values hold TlsChannel objects, the same type the server passes to onClose, so onClientClose
     * can remove a closed client from each deque it joined.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedDeque<TlsChannel>> mhtPublishList = new ConcurrentHashMap<String, ConcurrentLinkedDeque<TlsChannel>>();

    static private Log mLogger = LogFactory.getLog(WSSSLPublisher.class);

    public WSSSLPublisher()
    {
        super(mLogger);
        // The IPv6 wildcard address and port 3023 are used unless setEndpoint runs before init.
        msIp = "::0";
        miPort = 3023;
    }

    /**
     * The values are read only when init builds the server socket. For example, port "443" becomes
     * 443; a non-numeric port is logged and rethrown after msIp has already been replaced.
     */
    public void setEndpoint(String ip, String port) throws Exception
    {
        if (ip == null || ip.isEmpty() == true || port ==null || port.isEmpty() == true)
        {
            throw new Exception ("setEndpoint arguments cannot be empty or null");
        }

        msIp = ip;
        try
        {
            miPort = Integer.parseInt(port);
        }
        catch (Exception e)
        {
            mLogger.error("Port conversion exception: " + e);
            throw e;
        }
    }

    public  void init() throws Exception
    {
        try
        {
            moPluginManager = PluginManager.getInstance();
            // The first plugin registered as Authenticate is used, and its authenticate(String)
            // method is looked up once for reflective calls per client.
            moPluginInstance = moPluginManager.getPluginTypeList("com.vmware.stellar.plugin.Authenticate").get(0);
            if (moPluginInstance  != null)
            {
                moAuthMethod = moPluginInstance.getMethod("authenticate", String.class);
            }
            else
            {
                mLogger.error("No authentication plugin configured.");
                // A null method makes onClientReceive reject and close every client.
                moAuthMethod = null;
            }

            // The anonymous subclass hands the close, close-all and receive events to this class.
            // Its receive callback supplies a SelectionKey rather than the channel.
            moServerSocket = new SSLWSServerSocket(msIp, miPort, 100, false)
            {
                public void onConnect(TlsChannel s) {}
                public void onClose(TlsChannel s)
                {
                    onClientClose(s);
                }

                public void onCloseAll()
                {
                    onAllClientClose();
                }

                public void onReceive(SelectionKey  s, String m) throws Exception
                {
                    onClientReceive(s, m);
                }
            };

            moServerSocket.start();
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Drops the closed TlsChannel from every topic's deque and removes topics left with no
     * channels. Removing keys during a ConcurrentHashMap key enumeration is permitted.
     */
    private void onClientClose(TlsChannel socket)
    {
        Enumeration<String> e = mhtPublishList.keys();
        String key;

        while (e.hasMoreElements())
        {
            key = e.nextElement();
            ConcurrentLinkedDeque<TlsChannel> deque = mhtPublishList.get(key);
            deque.remove(socket);

            if (deque.size() == 0)
            {
                mhtPublishList.remove(key);
            }
        }
    }

    /**
     * Deques are emptied before the map is cleared, so any deque already fetched by get also ends
     * up empty.
     */
    private void onAllClientClose()
    {
        Enumeration<String> keys = mhtPublishList.keys();

        while (keys.hasMoreElements())
        {
            mhtPublishList.get(keys.nextElement()).clear();
        }

        mhtPublishList.clear();
    }

    // The authentication plugin returns a comma-separated list of topics the client may subscribe to
    private void onClientReceive(SelectionKey key, String message) throws Exception
    {
        // The key's attachment is the TlsChannel, which is stored in topic deques and used to
        // close the client. The key's channel, cast to SocketChannel, is what
        // setSocketToWriteOnlyMode receives.
        final TlsChannel socket = (TlsChannel)key.attachment();
        moServerSocket.setSocketToWriteOnlyMode((SocketChannel) key.channel());
        // The raw first message is passed to the plugin's authenticate method on its class object;
        // a null or blank result means rejection.
        String authList = (moAuthMethod == null) ? null : (String)moAuthMethod.invoke(moPluginInstance.getPluginClassObject(), message);

        if (authList == null || authList.trim().length() == 0)
        {
            mLogger.info("Client authentication failed");
            moServerSocket.close(socket);

            // The exception is raised after the close, so it reaches the server's onReceive
            // caller.
            throw new Exception("Authentication failed for the given credentials");
        }
        else
        {
            mLogger.info("Client authenticated successfully");
            // For example, "logs , traces" yields the trimmed topics "logs" and "traces", and the
            // client is appended to both deques. Repeating a topic appends the same client again.
            String[] list = authList.split(",");

            String topic = null;
            for (short i = 0; i < list.length; i++)
            {
                topic = list[i].trim();
                if (mhtPublishList.containsKey (topic))
                {
                    mhtPublishList.get(topic).addLast(socket);
                }
                else
                {
                    // The instance initializer adds the client before the put, so the new key is
                    // inserted together with its first channel.
                    ConcurrentLinkedDeque<TlsChannel> newDeque = new ConcurrentLinkedDeque<TlsChannel>()
                    {
                        {
                            addLast(socket);
                        }

                    };

                    mhtPublishList.put(topic, newDeque);
                }
            }
        }
    }

    public boolean onStart() throws Exception
    {
        init();
        return true;
    }

    public void onStop() throws Exception{}

    public void deflate() throws Exception{}

    protected void execute() throws Exception{}

    /**
     * Recipients come from an exact match on the message's topic; a topic with no subscribers
     * sends nothing. Errors are logged and swallowed, so callers never see a failed send.
     */
    protected void execute(Message message) throws Exception
    {
        try
        {
            ConcurrentLinkedDeque<TlsChannel> deque = mhtPublishList.get(message.getTopic());
            if (deque != null)
            {
                // The text is encoded as UTF-8.
                moServerSocket.send(deque, message.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Exception e)
        {
            mLogger.error(e);
            e.printStackTrace();
        }
    }

    public void register() throws Exception{}

    public void unregister() throws Exception {}

    public void cleanup() throws Exception
    {
        // The server stops listening and closes its clients first.
        if (moServerSocket != null)
            moServerSocket.close();
        // After the server closes, subscriptions are cleared and every field is set to null,
        // leaving no server, plugin or topic map.
        onAllClientClose();
        mhtPublishList = null;
        moAuthMethod = null;
        moServerSocket = null;
        moPluginManager = null;
        moPluginInstance = null;
    }
}
