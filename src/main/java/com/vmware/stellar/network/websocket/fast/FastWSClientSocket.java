package com.vmware.stellar.network.websocket.fast;

import com.vmware.stellar.network.regular.ClientSocket;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Plain-socket client that performs the WebSocket upgrade in its constructor and throws if the
 * server's accept value does not match.
 */
public class FastWSClientSocket extends ClientSocket
{
    /* Real members */
    private String msWsSecurityKey;
    /**
     * Left null when the reply has no Sec-WebSocket-Accept line, which fails the check after the
     * handshake.
     */
    private String msWsReplyKey = null;
    private String msWsEncodedKey;

    // Holds the logger
    private static Log mLogger = LogFactory.getLog(FastWSClientSocket.class);

    /*
     * Opens the socket and performs an HTTP-to-WS upgrade on the given
     * endpoint, with a WS security key generated from the current time.
     * 
     * param[in] ip - ip of the machine
     * param[in] endpoint - end point to talk with
     * param[in] port - port to talk to/listen at
     * exception - propagate exceptions back
     */
    public FastWSClientSocket (String ip, String endpoint, int port)
        throws Exception
    {
        super(ip, port);

        // Init members
        msWsSecurityKey = null;

        // Create key from SHA-1 encoded time-based chars
        msWsSecurityKey = new String(DatatypeConverter.printBase64Binary(
                MessageDigest.getInstance("SHA-1").digest(
                        Long.toHexString(System.currentTimeMillis())
                                .getBytes("UTF-8"))));
        // Expected accept value: Base64 of SHA-1 over the key followed by the fixed WebSocket
        // GUID.
        msWsEncodedKey = new String(
                DatatypeConverter.printBase64Binary(MessageDigest
                        .getInstance("SHA-1")
                        .digest((msWsSecurityKey +
                                "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                        .getBytes("UTF-8")))
                        .getBytes("UTF-8"));
        // Must run after both keys are set, because the request carries msWsSecurityKey.
        doHandshake(endpoint, ip);
        if (!msWsEncodedKey.equals(msWsReplyKey)) {
            moInputStream.close();
            moOutputStream.close();
            throw new Exception(
                    "WebSocket handshake failed, security key mismatch");
        }
    }

    /*
     * Performs a WebSocket upgrade (HTTP-to-WS upgrade) handshake with a
     * channel construct.
     * 
     * param[in] ip - ip of the machine
     * param[in] endpoint - end point to talk with
     */
    protected void doHandshake (String endpoint, String ip) throws IOException
    {
        int readLength = 0;
        String response = null;
        String header = null;
        header = String.format("GET %s HTTP/1.1\r\n" + "Upgrade: websocket\r\n"
                + "Connection: Upgrade\r\n" + "Sec-WebSocket-Key: %s\r\n"
                + "Sec-WebSocket-Version: 13\r\n" + "Host: %s\r\n\r\n", endpoint,
                msWsSecurityKey, ip);
        moOutputStream.write(header.getBytes());
        // Blocking call
        readLength = moInputStream.read(mbaBuffer, 0, 8192);
        response = new String(Arrays.copyOf(mbaBuffer, readLength));
        Matcher matcher = Pattern
                .compile("Sec-WebSocket-Accept: (.*)", Pattern.CASE_INSENSITIVE)
                .matcher(response);
        // Only the first read of up to 8192 bytes is searched. "." does not match line
        // terminators, so the captured value ends before the CRLF and can be compared with equals.
        if (matcher.find())
            msWsReplyKey = matcher.group(1);
        mLogger.info("WS header sent is : " + header);
        mLogger.info("Reply header is : " + response);
    }
}
