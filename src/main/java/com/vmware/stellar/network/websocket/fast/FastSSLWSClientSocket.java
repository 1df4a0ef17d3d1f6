package com.vmware.stellar.network.websocket.fast;

import com.vmware.stellar.network.secure.SSLClientSocket;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client socket over SSL that completes a WebSocket upgrade while being constructed; a reply
 * without the expected accept value makes construction throw.
 */
public class FastSSLWSClientSocket extends SSLClientSocket
{
    /* Real members */
    private String msWsSecurityKey;
    /**
     * Stays null unless the server reply carries a Sec-WebSocket-Accept header, and null never
     * equals the expected value.
     */
    private String msWsReplyKey;
    /**
     * Accept value the server must return for msWsSecurityKey.
     */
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
    public FastSSLWSClientSocket (String ip, String endpoint, int port)
        throws Exception
    {
        super(ip, port);
        // The SSL connection opened by super must exist before init, because the handshake writes
        // to it.
        init(ip, endpoint);
    }

    /*
     * param[in] ip - ip of the machine
     * param[in] endpoint - end point to talk with
     * param[in] port - port to talk to/listen at
     * param[in] trustStoreKey - truststore key
     * param[in] trustStorePassword -truststore password
     * param[in] trustStoreType - truststore type
     * exception - propagate exceptions back
     */
    public FastSSLWSClientSocket (String ip, String endpoint, int port,
            String trustStoreKey, String trustStorePassword,
            String trustStoreType)
            throws Exception
    {
        super(ip, port, trustStoreKey, trustStorePassword, trustStoreType);
        init(ip, endpoint);
    }

    /*
     * param[in] ip - ip of the machine
     * param[in] endpoint - end point to talk with
     */
    public void init (String ip, String endpoint) throws Exception
    {
        // Cleared so that a repeated init cannot pass on the reply from an earlier handshake.
        msWsReplyKey = null;
        msWsSecurityKey = null;
        // The 20-byte SHA-1 digest of the hex time encodes to 28 Base64 characters.
        msWsSecurityKey = new String(DatatypeConverter.printBase64Binary(
                MessageDigest.getInstance("SHA-1").digest(
                        Long.toHexString(System.currentTimeMillis())
                                .getBytes("UTF-8"))));
        // Expected accept value: Base64 of SHA-1 over the sent key followed by the fixed WebSocket
        // GUID.
        msWsEncodedKey = new String(
                DatatypeConverter.printBase64Binary(MessageDigest
                        .getInstance("SHA-1")
                        .digest((msWsSecurityKey +
                                "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                        .getBytes("UTF-8")))
                        .getBytes("UTF-8"));
        doHandshake(endpoint, ip);
        if (!msWsEncodedKey.equals(msWsReplyKey)) {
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
        // Only the first read of at most 8192 bytes is searched. "." does not match line
        // terminators, so the captured value stops before the CRLF. Case-insensitivity applies to
        // the header name, and the value is compared exactly.
        if (matcher.find())
            msWsReplyKey = matcher.group(1);
        mLogger.info("WS header sent is : " + header);
        mLogger.info("Reply header is : " + response);
    }
}
