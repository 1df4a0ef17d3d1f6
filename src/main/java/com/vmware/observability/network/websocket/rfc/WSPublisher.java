/*
 * Runs a WebSocket server that authenticates each client from the first text it sends and then
 * fans published messages out to clients by topic. setEndpoint may change the address, and onStart
 * calls init to resolve the authentication plugin, build the server socket and start it. Server
 * callbacks route into onClientReceive, onClientClose and onAllClientClose, which all edit the
 * shared mhtPublishList map from topic to subscribed channels. execute(Message) reads that map to
 * choose recipients, and cleanup closes the server and drops all state.
 */
package com.vmware.observability.network.websocket.rfc;

import com.vmware.stellar.common.Message;
import com.vmware.stellar.network.websocket.rfc.WSServerSocket;
import com.vmware.stellar.plugin.Daemon;
import com.vmware.stellar.plugin.PluginInstance;
import com.vmware.stellar.plugin.PluginManager;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSPublisher extends Daemon
{
    private String msIp;
    private int miPort;
    private WSServerSocket moServerSocket = null;
    private PluginManager moPluginManager = null;
    private PluginInstance moPluginInstance;
    private Method moAuthMethod;
    /**
     * Keys are trimmed topic names taken from authentication results; onClientClose removes a key
     * once its deque becomes empty, so execute(Message) then finds no entry and sends nothing.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>> mhtPublishList = new ConcurrentHashMap<String, ConcurrentLinkedDeque<SocketChannel>>();

    static private Log mLogger = LogFactory.getLog(WSPublisher.class);

    public WSPublisher()
    {
        super(mLogger);
        // The IPv6 wildcard address and port 3023 stay in effect unless setEndpoint replaces them
        // before init.
        msIp = "::0";
        miPort = 3023;
    }

    /**
     * This only matters if it is called before init, because the address and port are read when
     * the server socket is built there. For example, "8080" sets port 8080, while "80a" logs and
     * rethrows a NumberFormatException with msIp already replaced and the port unchanged.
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
        try {

            moPluginManager = PluginManager.getInstance();
            // The first registered plugin of the Authenticate type is used; its
            // authenticate(String) method is resolved once here and then invoked reflectively for
            // every client.
            moPluginInstance = moPluginManager.getPluginTypeList("com.vmware.stellar.plugin.Authenticate").get(0);
            if (moPluginInstance  != null)
            {
                moAuthMethod = moPluginInstance.getMethod("authenticate", String.class);
            }
            else
            {
                mLogger.error("No authentication plugin configured.");
                // With no method, onClientReceive treats every client as unauthenticated and
                // closes it.
                moAuthMethod = null;
            }

            // The anonymous subclass forwards the server's close and receive events to this class.
            // Connect needs no action because a client is registered only after it authenticates.
            moServerSocket = new WSServerSocket(msIp, miPort, 100, true)
            {
                public void onConnect(SocketChannel s) {}
                public void onClose(SocketChannel s)
                {
                    onClientClose(s);
                }

                public void onCloseAll()
                {
                    onAllClientClose();
                }

                public void onReceive(SocketChannel s, String m, boolean compressData) throws Exception
                {
                    onClientReceive(s, m);
                }
            };

            moServerSocket.start();
        } catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Removes the closed channel from each topic's deque and drops any topic left empty.
     * ConcurrentHashMap permits removing keys while its key enumeration is still in progress.
     */
    private void onClientClose(SocketChannel socket)
    {
        Enumeration<String> e = mhtPublishList.keys();
        String key;

        while (e.hasMoreElements())
        {
            key = e.nextElement();
            ConcurrentLinkedDeque<SocketChannel> deque = mhtPublishList.get(key);
            deque.remove(socket);

            if (deque.size() == 0)
            {
                mhtPublishList.remove(key);
            }
        }
    }

    /**
     * Each deque is cleared before the map is cleared, so a deque reference already obtained
     * through get also ends up holding no channels.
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
    private void onClientReceive(SocketChannel socket, String message) throws Exception
    {
        // The client's first text is taken as its credentials. The socket is switched to
        // write-only mode before the plugin runs, whatever the outcome.
        moServerSocket.setSocketToWriteOnlyMode(socket);
        // The plugin method is invoked on the plugin's class object with the raw message, and its
        // result is cast to String.
        String authList = (moAuthMethod == null) ? null : (String)moAuthMethod.invoke(moPluginInstance.getPluginClassObject(), message);

        if (authList == null || authList.trim().length() == 0)
        {
            mLogger.info("Client authentication failed");
            moServerSocket.close(socket);

            // The socket is closed first, and the exception then propagates back out of the
            // server's onReceive callback.
            throw new Exception("Authentication failed for the given credentials");
        }
        else
        {
            mLogger.info("Client authenticated successfully");
            // For example, " cpu, mem " splits into " cpu" and " mem ", which are trimmed so the
            // socket is added under "cpu" and under "mem". A topic listed twice adds the same
            // socket twice to its deque.
            String[] list = authList.split(",");

            String key = null;
            for (short i = 0; i < list.length; i++)
            {
                key = list[i].trim();
                if (mhtPublishList.containsKey (key))
                {
                    mhtPublishList.get(key).addLast(socket);
                }
                else
                {
                    // The anonymous subclass's initializer adds the socket before the deque is put
                    // in the map, so the key is inserted together with its first channel.
                    ConcurrentLinkedDeque<SocketChannel> newDeque = new ConcurrentLinkedDeque<SocketChannel>()
                    {
                        {
                            addLast(socket);
                        }

                    };

                    mhtPublishList.put(key, newDeque);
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
     * The message's topic must match a key exactly, and an unknown topic sends nothing. Any
     * exception is logged and not rethrown, so a failed send never reaches the caller.
     */
    protected void execute(Message message) throws Exception
    {
        try
        {
            ConcurrentLinkedDeque<SocketChannel> deque = mhtPublishList.get(message.getTopic());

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
        // Clearing subscriptions after the server closes and then nulling every field leaves this
        // instance with no server, plugin or topic map.
        onAllClientClose();
        mhtPublishList = null;
        moAuthMethod = null;
        moServerSocket = null;
        moPluginManager = null;
        moPluginInstance = null;
    }
}
