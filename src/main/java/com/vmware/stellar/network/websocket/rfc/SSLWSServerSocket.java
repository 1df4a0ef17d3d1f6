package com.vmware.stellar.network.websocket.rfc;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.network.secure.SSLServerSocket;
import com.vmware.stellar.network.websocket.WSUtil;

import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tlschannel.NeedsReadException;
import tlschannel.TlsChannel;

/**
 * SSL server that speaks WebSocket: it answers upgrade requests, decodes client frames and frames
 * every outgoing message, while the length-value send variants are blocked.
 */
public abstract class SSLWSServerSocket extends SSLServerSocket
{
    // Holds the request response part
    private String msPayload;

    // Holds the handshake key matcher object
    private Matcher moMatcher;


    // holds the WSUtil instance
    private WSUtil moWSUtil;

    // Holds the logger
    private static Log mLogger = LogFactory.getLog(SSLWSServerSocket.class);

    /*
     * param[in] ip - ip of the machine
     * param[in] port - port to talk to/listen at
     * param[in] backLogSize - back-log queue size
     * exception - propagate exceptions back
     */
    public SSLWSServerSocket (String ip, int port, int backLogSize,
            boolean maskData) throws Exception, GeneralSecurityException
    {
        // Create the superclass and init with the passed params
        super(ip, port, backLogSize);
        // instantiate WS Util
        moWSUtil = new WSUtil(Constants.gsh16KiloByte, maskData, mLogger);
    }

    /*
     * This API is implemented to prohibit calls into the library into the
     * general usage of SSL ServerSocket when used the server socket is
     * configured for WebSockets.
     * 
     * param[in] data - unsigned byte array
     * exception - always thrown
     */
    @Override
    public final void sendInLV (byte[] data) throws Exception
    {
        // Always throws, and being final, no subclass can reopen the length-value path.
        throw new Exception(
                "This method is not implemented; however LV is built-in at protocol level with WebSockets."
                        + "  Use send variant calls instead.");
    }
    
    /*
     * This API is implemented to prohibit calls into the library into the
     * general usage of SSL ServerSocket when used the server socket is
     * configured for WebSockets.
     * 
     * param[in] client - client
     * param[in] data - unsigned byte array
     * exception - always thrown
     */
    @Override
    public final void sendToInLV (TlsChannel client, byte[] data) throws Exception
    {
        throw new Exception(
                "This method is not implemented; however LV is built-in at protocol level with WebSockets."
                        + "  Use send variant calls instead.");
    }

    /*
     * This API is implemented to prohibit calls into the library into the
     * general usage of SSL ServerSocket when used the server socket is
     * configured for WebSockets.
     * 
     * param[in] clients - client sockets
     * param[in] data - unsigned byte array
     * exception - always thrown
     */
    @Override
    public final void sendInLV (ConcurrentLinkedDeque<TlsChannel> clients,
            byte[] data) throws Exception
    {
        throw new Exception(
                "This method is not implemented; however LV is built-in at protocol level with WebSockets."
                        + "  Use send variant calls instead.");
    }

    /*
     * See description in the superclass implementation. This implements an
     * implementation to send WebSocket message.
     */
    public void send (byte[] data) throws Exception
    {
        // Broadcasts to every socket in mcldClientSockets.
        send(mcldClientSockets, data);
    }

    /*
     * See description in the superclass implementation. This implements an
     * implementation to send WebSocket message.
     */
    public void sendTo (TlsChannel client, byte[] data) throws Exception
    {
        // An empty array sends nothing and raises no error.
        if (data.length > 0) {
            // Frame and encode
            moWSUtil.setData(data);
            moWSUtil.encode();
            writeToSocket(moWSUtil.getBuffer(), client);
        }
    }

    /*
     * See description in the superclass implementation. This implements an
     * implementation to send WS message.
     */
    public void send (ConcurrentLinkedDeque<TlsChannel> clients,
            byte[] data) throws Exception
    {
        if (data.length > 0) {
            // Frame and encode
            moWSUtil.setData(data);
            // Encoded once, and the same framed buffer is rewound and handed to each client in turn.
            moWSUtil.encode();
            for (TlsChannel client : clients) {
                moWSUtil.getBuffer().rewind();
                writeToSocket(moWSUtil.getBuffer(), client);
            }
        }
    }

    /*
     * Reads data from the socket and notifies the IO for the receive call for a
     * given queue size.
     */
    protected final void receive (SelectionKey key) throws Exception
    {
        TlsChannel client = null;
        client = (TlsChannel) key.attachment();
        // Interest is reset to read before data is consumed.
        key.interestOps(SelectionKey.OP_READ);
        try {
            mbbReceiveBuffer.clear();
            // Chunks accumulate in mbbAuthBuffer until a read ends with CRLF or does not fill the
            // buffer, and stay there while the TLS channel needs more data. The text is then
            // checked for a handshake and processed.
            while (true) {
                int size = client.read(mbbReceiveBuffer);
                if (size == -1) {
                    mbbAuthBuffer.clear();
                    close(client);
                    break;
                }
                mbbReceiveBuffer.flip();
                String data = StandardCharsets.UTF_8.decode(mbbReceiveBuffer).toString();
                if (data.endsWith("\r\n") || mbbReceiveBuffer.limit() < mbbReceiveBuffer.capacity()) {
                    // Decoding left the position at the limit, so flipping again rewinds to 0 with
                    // the same limit for the copy.
                    mbbReceiveBuffer.flip();
                    mbbAuthBuffer.put(mbbReceiveBuffer);
                    mbbAuthBuffer.flip();

                    msPayload = StandardCharsets.UTF_8.decode(mbbAuthBuffer).toString();
                    moMatcher = Pattern
                            .compile("Sec-WebSocket-Key: (.*)", Pattern.CASE_INSENSITIVE)
                            .matcher(msPayload);
                    mLogger.info(msPayload);
                    processData(key, client);
                    mbbAuthBuffer.clear();
                    break;
                }

                mbbReceiveBuffer.flip();
                mbbAuthBuffer.put(mbbReceiveBuffer);
                mbbReceiveBuffer.clear();
            }
        }
        catch (NeedsReadException e) {}
        catch (Exception ex) {
            // Any other failure is logged and closes the connection, whereas a NeedsReadException
            // only waits for more TLS data.
            mLogger.error(ex.getMessage(), ex);
            mbbAuthBuffer.clear();
            close(client);
        }
    }

    /*
     * Answers a handshake request, or decodes a WebSocket frame and passes its
     * payload on; suspicious frames close the connection.
     */
    private void processData (SelectionKey key, TlsChannel client)
            throws Exception
    {
        // moMatcher comes from receive. Without a Sec-WebSocket-Key header, the data is treated as
        // a WebSocket frame.
        if (!moMatcher.find()) {
            // The frame is parsed from the whole of the data gathered in mbbAuthBuffer.
            mbbAuthBuffer.rewind();
            byte[] frame = new byte[mbbAuthBuffer.remaining()];
            mbbAuthBuffer.get(frame);
            moWSUtil.setData(frame);
            moWSUtil.processFrame();
            if (!moWSUtil.isAnAttackAttempt()) {
                moWSUtil.decode();
                String payload = StandardCharsets.UTF_8
                        .decode(moWSUtil.getBuffer()).toString();
                mLogger.info(payload);
                onReceive(key, payload);
                // Cancelled once a message is delivered, whereas a handshake reply leaves the key
                // registered for the next frame.
                key.cancel();
            }
            else {
                // Frames flagged by WSUtil never reach onReceive, and the connection is closed
                // instead.
                mLogger.fatal(
                        "Attack attempt on WebSocket detected, closing connection");
                close(client);
            }
        }
        else
            writeToSocket(moWSUtil.getDefaultResponseToHandshake(moMatcher),
                    client);
    }
}
