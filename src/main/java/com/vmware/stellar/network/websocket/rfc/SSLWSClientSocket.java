package com.vmware.stellar.network.websocket.rfc;

import com.vmware.stellar.common.Constants;
import com.vmware.stellar.network.secure.SSLClientSocket;
import com.vmware.stellar.network.websocket.WSUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SSL client that upgrades to WebSocket in its constructor and then sends and receives messages
 * framed by WSUtil.
 */
public class SSLWSClientSocket extends SSLClientSocket
{
    /* Real members */
    private String msWsSecurityKey;
    private String msWsReplyKey = null;
    private String msWsEncodedKey;

    // Holds the WS Util object
    private WSUtil moWSUtil;

    // Holds the logger
    private static Log mLogger = LogFactory.getLog(SSLWSClientSocket.class);

    /*
     * Opens the socket and performs an HTTP-to-WS upgrade on the given
     * endpoint, with a randomly generated WS security key.
     * 
     * param[in] ip - ip of the machine
     * param[in] endpoint - end point to talk with
     * param[in] port - port to talk to/listen at     
     */
    public SSLWSClientSocket (String ip, String endpoint, int port)
        throws Exception
    {
        super(ip, port);
        // Init members
        msWsSecurityKey = null;
        // Created before the handshake but used only by send and receive.
        moWSUtil = new WSUtil(1024L, true, mLogger);

        // Create key from 16 random bytes, Base64 encoded
        byte[] keyBytes = new byte[16];
        new SecureRandom().nextBytes(keyBytes);
        msWsSecurityKey = DatatypeConverter.printBase64Binary(keyBytes);
        // Expected accept value: Base64 of SHA-1 over the sent key plus the fixed WebSocket GUID.
        // A 20-byte digest gives 28 characters.
        msWsEncodedKey = new String(
                DatatypeConverter.printBase64Binary(MessageDigest
                        .getInstance("SHA-1")
                        .digest((msWsSecurityKey +
                                "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                                        .getBytes("UTF-8")))
                        .getBytes("UTF-8"));
        doHandshake(endpoint, ip);
        // A missing Sec-WebSocket-Accept header leaves msWsReplyKey null, which also throws here.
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
        readLength = moInputStream.read(mbaBuffer, 0, Constants.gshEightKiloByte);
        if (readLength == -1)
            throw new IOException("WebSocket handshake failed, no reply received");
        response = new String(Arrays.copyOf(mbaBuffer, readLength));
        Matcher matcher = Pattern
                .compile("Sec-WebSocket-Accept: (.*)", Pattern.CASE_INSENSITIVE)
                .matcher(response);
        // Only the first read of up to 8192 bytes is searched. The captured value ends before the
        // CRLF because "." does not match line terminators.
        if (matcher.find())
            msWsReplyKey = matcher.group(1);
        mLogger.info("WS header sent is : " + header);
        mLogger.info("Reply header is : " + response);
    }

    /*
     * Send with a socket construct in WebSockets.
     * 
     * param[in] message - message byte array
     * exception - there is an issue with the write operation
     */
    public int send (byte[] message) throws Exception
    {
        moWSUtil.setData(message);
        moWSUtil.encode();
        // Writes the encoded frame, and the method always returns 0.
        moOutputStream.write(moWSUtil.getBuffer().array(), 0, moWSUtil.getBuffer().limit());
        moOutputStream.flush();
        return 0;
    }
    
    /*
     * Receive mechanism with the WebSockets construct.
     * 
     * exception - there is an issue with the read operation
     */
    public void receive () throws IOException
    {
        // One whole frame, however the reads split it; end of stream is an IOException.
        moWSUtil.setData(Arrays.copyOf(mbaBuffer, WSUtil.readFrame(moInputStream, mbaBuffer)));
        moWSUtil.processFrame();
        moWSUtil.decode();
        // Replaces msPayload with the decoded text of this message.
        msPayload = StandardCharsets.UTF_8.decode(moWSUtil.getBuffer())
                .toString();
    }
}
