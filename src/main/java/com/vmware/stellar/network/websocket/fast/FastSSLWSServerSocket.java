package com.vmware.stellar.network.websocket.fast;

import com.vmware.stellar.network.secure.SSLServerSocket;
import com.vmware.stellar.network.websocket.WSUtil;

import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tlschannel.NeedsReadException;
import tlschannel.TlsChannel;

/**
 * SSL server that answers WebSocket upgrade requests and passes any other CRLF-terminated text to
 * onReceive without frame decoding.
 */
public abstract class FastSSLWSServerSocket extends SSLServerSocket
{
    // holds the WSUtil instance
    private WSUtil moWSUtil;

    // Holds the request response part
    private String msPayload;

    // holds the match for the request/response
    private Matcher moMatcher;

    // Holds the logger
    private static Log mLogger = LogFactory.getLog(FastSSLWSServerSocket.class);

    /*
     * param[in] ip - ip of the machine
     * param[in] port - port to talk to/listen at
     * param[in] backLogSize - back-log queue size
     * exception - propagate exceptions back
     */
    public FastSSLWSServerSocket (String ip, int port, int backLogSize)
        throws Exception, GeneralSecurityException
    {
        // Create a super constructor with the passed params
        super(ip, port, backLogSize);

        // instantiate WS Util
        moWSUtil = new WSUtil(0, false, mLogger);
    }

    /*
     * Reads data from the socket and notifies the IO for the receive call for a
     * given queue size.
     */
    protected void receive (SelectionKey key) throws Exception
    {
        TlsChannel client = null;
        client = (TlsChannel) key.attachment();
        // Interest is reset to read before data is consumed from the TLS channel.
        key.interestOps(SelectionKey.OP_READ);
        try {
            mbbReceiveBuffer.clear();
            // Chunks are appended to mbbAuthBuffer until a read ends with CRLF, and only then is
            // the whole text examined.
            while (true) {
                int size = client.read(mbbReceiveBuffer);
                if (size == -1) {
                    mbbAuthBuffer.clear();
                    close(client);
                    return;
                }
                mbbReceiveBuffer.flip();
                String data = StandardCharsets.UTF_8.decode(mbbReceiveBuffer).toString();
                if (data.endsWith("\r\n")) {
                    // Decoding moved the position to the limit, so flipping again rewinds to 0
                    // with the same limit and the bytes can be copied.
                    mbbReceiveBuffer.flip();
                    mbbAuthBuffer.put(mbbReceiveBuffer);
                    mbbAuthBuffer.flip();

                    msPayload = StandardCharsets.UTF_8.decode(mbbAuthBuffer).toString();
                    mbbAuthBuffer.clear();
                    moMatcher = Pattern
                            .compile("Sec-WebSocket-Key: (.*)", Pattern.CASE_INSENSITIVE)
                            .matcher(msPayload);
                    mLogger.info("FSSLWS Payload : " + msPayload);
                    if (moMatcher.find()) {
                        // The key stays registered after the handshake reply, so the next message
                        // on this connection is still read.
                        writeToSocket(moWSUtil.getDefaultResponseToHandshake(moMatcher), client);
                        break;
                    }
                    mLogger.info(msPayload);
                    onReceive(key, msPayload);
                    // Cancelled after one message, so this key is not used to read the connection
                    // again.
                    key.cancel();
                    break;
                }
                mbbReceiveBuffer.flip();
                mbbAuthBuffer.put(mbbReceiveBuffer);
                mbbReceiveBuffer.clear();
            }
        }
        catch (NeedsReadException e) {}
    }
}
