package com.vmware.stellar.network.websocket.fast;

import com.vmware.stellar.common.MessageConstants;
import com.vmware.stellar.network.regular.ServerSocket;
import com.vmware.stellar.network.websocket.WSUtil;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain server that answers WebSocket upgrades and records, per connection, whether the client
 * asked for compressed messages. Later CRLF-terminated text goes to onReceive unframed.
 */
public abstract class FastWSServerSocket extends ServerSocket
{
    // holds the WSUtil instance
    private WSUtil moWSUtil;

    // Holds the request response part
    private String msPayload = null;

    // holds the match for the request/response
    private Matcher moMatcher = null;

    // holds the compression data detector map
    private HashMap<SocketChannel, Boolean> mhmCompressDataDetector;

    // Holds the logger
    private static Log mLogger = LogFactory.getLog(FastWSServerSocket.class);

    /*
     * param[in] ip - ip of the machine
     * param[in] port - port to talk to/listen at
     * param[in] backLogSize - back-log queue size
     * exception - propagate exceptions back
     */
    public FastWSServerSocket (String ip, int port, int backLogSize)
        throws IOException
    {
        // Create a super constructor with the passed params
        super(ip, port, backLogSize);
        // instantiate WS Util
        moWSUtil = new WSUtil(0, false, mLogger);
        // instantiate compression data detector
        mhmCompressDataDetector = new HashMap<SocketChannel, Boolean>();
    }

    /*
     * Reads data from the socket and notifies the IO for the receive call for a
     * given queue size.
     */
    protected void receive (SelectionKey key) throws Exception
    {
        SocketChannel socket = null;
        socket = (SocketChannel) key.channel();
        mbbReceiveBuffer.clear();
        mbbAuthBuffer.clear();

        // Reads are appended to mbbAuthBuffer until one ends with CRLF, and an end of stream
        // closes the socket and leaves the loop.
        while (true) {
            int size = socket.read(mbbReceiveBuffer);
            if (size == -1) {
                mhmCompressDataDetector.remove(socket);
                close(socket);
                break;
            }
            mbbReceiveBuffer.flip();
            String data = StandardCharsets.UTF_8.decode(mbbReceiveBuffer).toString();
            if (data.endsWith("\r\n")) {
                // The decode left the position at the limit, and this flip rewinds to 0 so the
                // same bytes are copied.
                mbbReceiveBuffer.flip();
                mbbAuthBuffer.put(mbbReceiveBuffer);
                mbbAuthBuffer.flip();

                msPayload = StandardCharsets.UTF_8.decode(mbbAuthBuffer).toString();
                moMatcher = Pattern
                        .compile("Sec-WebSocket-Key: (.*)", Pattern.CASE_INSENSITIVE)
                        .matcher(msPayload);
                if (!moMatcher.find()) {
                    // A connection with no recorded handshake flag defaults to true.
                    onReceive(socket, msPayload,
                              mhmCompressDataDetector.getOrDefault(socket, true)
                                      .booleanValue());
                    key.cancel();
                    // The entry is removed along with the key, so the map holds only sockets
                    // between their handshake and their first message.
                    mhmCompressDataDetector.remove(socket);
                }
                else {
                    writeToSocket(moWSUtil.getDefaultResponseToHandshake(
                            moMatcher), socket);
                    // The same handshake text is searched again, this time for the x-compress-msg
                    // header.
                    moMatcher = Pattern
                            .compile("x-compress-msg: (.*)", Pattern.CASE_INSENSITIVE)
                            .matcher(msPayload);
                    mhmCompressDataDetector.put(socket,
                            moWSUtil.isCompressMsgHeaderSet(moMatcher));
                    mLogger.info(String.format(MessageConstants.gsClientReqMsgFormat, socket
                            .getRemoteAddress(), mhmCompressDataDetector
                                    .get(socket)));
                }
                break;
            }

            // Rewind the chunk, append it, then clear the receive buffer for the next read.
            mbbReceiveBuffer.flip();
            mbbAuthBuffer.put(mbbReceiveBuffer);
            mbbReceiveBuffer.clear();
        }
    }
}
