/*
 * Implements a WebSocket server on top of the regular non-blocking server socket. Each receive
 * gathers the bytes available on a client channel. If they carry a Sec-WebSocket-Key header, it
 * answers the opening handshake; otherwise it decodes them as a frame and passes the text to
 * onReceive. All framing goes through one shared WSUtil, so the length-prefixed send variants only
 * throw. The WSUtil buffer, the payload text and the header matcher are instance state that
 * receive sets and processData reads, so one instance serves one receive at a time.
 */
package com.vmware.stellar.network.websocket.rfc;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.network.regular.ServerSocket;
import com.vmware.stellar.network.websocket.WSUtil;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class WSServerSocket extends ServerSocket {
    /**
     * Encodes outgoing frames and decodes incoming ones; its single buffer is reused by every send
     * and receive on this server.
     */
    private WSUtil moWSUtil;
    private String msPayload;
    /**
     * Built by receive from the gathered text and consumed by processData; find() advances it, so
     * it is rebuilt for each receive.
     */
    private Matcher moMatcher;
    private static Log mLogger = LogFactory.getLog(WSServerSocket.class);

    public WSServerSocket(String ip, int port, int backlogSize, boolean maskData) throws IOException
    {
        super(ip, port, backlogSize);
        // Constants.gsh16KiloByte sizes the frame buffer, and maskData decides whether outgoing
        // frames are masked.
        moWSUtil = new WSUtil(Constants.gsh16KiloByte, maskData, mLogger);
    }

    @Override
    public final void sendInLV(byte[] data) throws Exception {
        throw new Exception("This method is not implemented; however LV is built-in at protocol level with WebSockets.  Use send variant calls instead.");
    }

    @Override
    public final void sendToInLV(SocketChannel client, byte[] data) throws Exception {
        throw new Exception("This method is not implemented; however LV is built-in at protocol level with WebSockets.  Use send variant calls instead.");
    }

    @Override
    public final void sendInLV(ConcurrentLinkedDeque<SocketChannel> clients, byte[] data) throws Exception {
        throw new Exception("This method is not implemented; however LV is built-in at protocol level with WebSockets.  Use send variant calls instead.");
    }

    @Override
    public void send(byte[] data) throws Exception {
        // Broadcasts to mcldClientSockets, the client set kept by the base server.
        send(mcldClientSockets, data);
    }

    @Override
    public void sendTo(SocketChannel client, byte[] data) throws Exception {
        // An empty array sends nothing, so no zero-length frame is written.
        if(data.length > 0) {
            moWSUtil.setData(data);
            moWSUtil.encode();
            writeToSocket(moWSUtil.getBuffer(), client);
        }
    }

    @Override
    public void send(ConcurrentLinkedDeque<SocketChannel> clients, byte[] data) throws Exception {
        // The frame is encoded once, and getBuffer is rewound and written to each client in turn.
        // An empty array writes to no client.
        if(data.length > 0) {
            moWSUtil.setData(data);
            moWSUtil.encode();
            for(SocketChannel socket : clients) {
                moWSUtil.getBuffer().rewind();
                writeToSocket(moWSUtil.getBuffer(), socket);
            }
        }
    }

    @Override
    protected void receive(SelectionKey key) throws Exception {
        SocketChannel socket = (SocketChannel) key.channel();
        String receivedData;

        // Both buffers start empty so bytes from an earlier receive are not mixed into this one.
        mbbReceiveBuffer.clear();
        mbbAuthBuffer.clear();

        // Reads until a decoded chunk ends with CRLF or does not fill the buffer. Earlier chunks
        // are appended to the auth buffer, and the receive buffer is cleared before the next read.
        // End of stream closes the socket.
        while (true) {
            if (socket.read(mbbReceiveBuffer) == -1) {
                close(socket);
                return;
            }

            mbbReceiveBuffer.flip();
            receivedData = StandardCharsets.UTF_8.decode(mbbReceiveBuffer).toString();

            // For example, a 100-byte read into a larger buffer leaves the limit below capacity,
            // so it is taken as the last chunk; a read that exactly fills the buffer and does not
            // end in CRLF keeps looping.
            if (receivedData.endsWith("\r\n") || mbbReceiveBuffer.limit() < mbbReceiveBuffer.capacity()) {
                // Decoding moved the position to the limit, so this flip sets the position back to
                // 0 with the same limit and the whole chunk can be copied.
                mbbReceiveBuffer.flip();
                mbbAuthBuffer.put(mbbReceiveBuffer);
                mbbAuthBuffer.flip();
                msPayload = StandardCharsets.UTF_8.decode(mbbAuthBuffer).toString();
                // Captures the rest of the header line; '.' stops at the carriage return, so the
                // key carries no CRLF.
                moMatcher = Pattern.compile("Sec-WebSocket-Key: (.*)", Pattern.CASE_INSENSITIVE).matcher(msPayload);
                mLogger.info(msPayload);
                processData(key, socket);
                return;
            }
            else {
                mbbReceiveBuffer.flip();
                mbbAuthBuffer.put(mbbReceiveBuffer);
                mbbReceiveBuffer.clear();
            }
        }
    }

    private void processData( SelectionKey key, SocketChannel socket ) throws Exception
    {
        // Without the key header, the bytes are handled as a frame taken from all chunks gathered
        // in the auth buffer.
        if(!moMatcher.find()) {
            // Decoding in receive left the position at the limit; rewinding restores position 0 so
            // every gathered byte is copied.
            mbbAuthBuffer.rewind();
            byte[] frame = new byte[mbbAuthBuffer.remaining()];
            mbbAuthBuffer.get(frame);
            moWSUtil.setData(frame);
            moWSUtil.processFrame();

            // The verdict that processFrame leaves in WSUtil decides between delivering the
            // payload and closing the socket.
            if(!moWSUtil.isAnAttackAttempt()) {
                moWSUtil.decode();
                String payload = StandardCharsets.UTF_8.decode(moWSUtil.getBuffer()).toString();
                mLogger.info(payload);
                onReceive(socket, payload, true);
                key.cancel();
            }
            else {
                mLogger.fatal("Attack attempt on WebSocket detected, closing connection");
                close(socket);
            }
        }
        else {
            // A handshake request gets a response built from the captured key and causes no
            // onReceive call.
            writeToSocket(moWSUtil.getDefaultResponseToHandshake(moMatcher), socket);
        }
    }
}
