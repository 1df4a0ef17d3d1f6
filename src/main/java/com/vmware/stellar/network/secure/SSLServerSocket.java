/*
 * Runs a non-blocking TLS server on its own thread and leaves message handling to subclasses
 * through the on* callbacks. The constructor builds the TLS context from a keystore named in
 * cached settings, binds the listening channel and registers it for accepts. run() then dispatches
 * each ready key: accept() wraps a new client in a TLS channel, attaches it to its key and records
 * it, and receive() gathers decoded text up to a CRLF for onReceive. The send methods share
 * mbbLength and mbbMessage, which prepareTransmission rebuilds on every call before writeToSocket
 * drains them into one or all clients.
 */
package com.vmware.stellar.network.secure;

import com.vmware.stellar.common.Cache;
import com.vmware.stellar.common.Constants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import tlschannel.NeedsReadException;
import tlschannel.ServerTlsChannel;
import tlschannel.TlsChannel;

public abstract class SSLServerSocket extends Thread {


    /**
     * Every accepted client that has not been closed; broadcasts iterate it, and close(TlsChannel)
     * removes from it.
     */
    protected ConcurrentLinkedDeque<TlsChannel> mcldClientSockets;

    private SSLContext moContext;
    private Selector moSelector;
    private int miMaxBacklogSize;
    private ServerSocketChannel moSocketChannel;
    private int miPortNumber;
    private String msIpAddress;
    /**
     * Holds the 4-byte big-endian length prefix for the LV sends; only its first 4 bytes are used
     * after the flip.
     */
    private ByteBuffer mbbLength = ByteBuffer.allocate(16);
    private ByteBuffer mbbMessage;
    protected ByteBuffer mbbReceiveBuffer = ByteBuffer.allocate(Constants.gsh16KiloByte);
    /**
     * Accumulates the chunks of one message until a chunk ends with CRLF; overflowing its 512 KB
     * makes put throw, which receive() treats as a failure and closes the client.
     */
    protected ByteBuffer mbbAuthBuffer = ByteBuffer.allocate(Constants.gi512KiloByte);
    private Cache moCache = Cache.getInstance();

    private static Log mLogger = LogFactory.getLog(SSLServerSocket.class);

    public SSLServerSocket(String ipAddress, int portNumber, int backlog) throws Exception {
        msIpAddress = ipAddress;
        miPortNumber = portNumber;
        miMaxBacklogSize = backlog;
        // The TLS context must exist before any client is accepted, because accept() wraps each
        // socket with it.
        authenticatedContext(moCache.getStellarSetting("SSLServerSocket.tlsVersion"));
        moSelector = Selector.open();
        moSocketChannel = ServerSocketChannel.open();
        mLogger.debug("Starting ServerSocket on IP: " + msIpAddress + " port: " + miPortNumber);
        moSocketChannel.bind(new InetSocketAddress(msIpAddress, miPortNumber), miMaxBacklogSize);
        // Must precede register, since a selector only accepts channels in non-blocking mode.
        moSocketChannel.configureBlocking(false);
        moSocketChannel.register(moSelector, SelectionKey.OP_ACCEPT);
        mcldClientSockets = new ConcurrentLinkedDeque<>();
    }

    /**
     * The same keystore and password feed both the trust managers and the key managers, so one
     * file supplies the server's own key and the peers it trusts.
     */
    private void authenticatedContext(String tlsVersion) throws Exception {
        moContext = SSLContext.getInstance(tlsVersion);
        KeyStore keyStore = KeyStore.getInstance(moCache.getStellarSetting("SSLServerSocket.trustStoreType"));

        char[] storePassword = moCache.getStellarSetting("SSLServerSocket.trustStorePassword").toCharArray();
        try (InputStream keystoreFile = new FileInputStream(moCache.getStellarSetting("SSLServerSocket.trustStore"))) {
            keyStore.load(keystoreFile, storePassword);
        }

        TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManager.init(keyStore);

        KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManager.init(keyStore, storePassword);

        // Passing null for the random source makes the context use its default.
        moContext.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), null);
    }

    /**
     * Returns only once close() has closed the selector; any other exception is logged and the loop
     * selects again, so one failing client does not stop the server.
     */
    public void run() {
        while (true) {
            try {
                moSelector.select();
                Iterator<SelectionKey> keysIterator = moSelector.selectedKeys().iterator();
                while (keysIterator.hasNext()) {
                    SelectionKey key = keysIterator.next();

                    if (key.isAcceptable()) {
                        accept();
                    } else if (key.isReadable()) {
                        receive(key);
                    }
                    // The selector never empties its selected set itself, so without this removal
                    // the same key would be handled again after the next select.
                    keysIterator.remove();
                }
            } catch (ClosedSelectorException e) {
                return;
            } catch (Exception e) {
                mLogger.error(e);
                e.printStackTrace();
            }
        }
    }

    private void accept() throws IOException {
        SocketChannel socket = moSocketChannel.accept();
        // Wrapping the channel starts no handshake; the TLS handshake runs inside the first reads
        // and writes on the wrapper.
        final ServerTlsChannel channel = ServerTlsChannel.newBuilder(socket, moContext).build();

        socket.configureBlocking(false);
        SelectionKey key = socket.register(moSelector, SelectionKey.OP_READ);
        // The attachment is how receive() finds the TLS wrapper for a readable key.
        key.attach(channel);
        mcldClientSockets.addLast(channel);
        onConnect(channel);
        mLogger.info("SSL Client connection accepted");
    }

    /**
     * Each pass of the outer loop ends in a break, so one call delivers at most one message.
     * Example: "LOGIN a" then "b\r\n" arriving as two chunks are appended in turn, and the second
     * triggers the decode of "LOGIN ab\r\n".
     */
    protected void receive(final SelectionKey key) throws Exception {
        key.interestOps(SelectionKey.OP_READ);
        final TlsChannel channel = (TlsChannel) key.attachment();
        int bytesReceived;
        String receivedData;
        String fullData = null;
        try {
            while (true) {
                mbbReceiveBuffer.clear();

                while ((bytesReceived = channel.read(mbbReceiveBuffer)) != -1) {
                    mbbReceiveBuffer.flip();
                    receivedData = StandardCharsets.UTF_8.decode(mbbReceiveBuffer).toString();

                    // Only the latest chunk is checked, so the CRLF must end a read exactly.
                    if (receivedData.endsWith("\r\n")) {
                        // Decoding moved the position to the limit; flipping again rewinds the
                        // chunk so its raw bytes can be copied.
                        mbbReceiveBuffer.flip();
                        mbbAuthBuffer.put(mbbReceiveBuffer);
                        mbbAuthBuffer.flip();
                        fullData = StandardCharsets.UTF_8.decode(mbbAuthBuffer).toString();
                        mbbAuthBuffer.clear();
                        break;
                    } else {
                        mbbReceiveBuffer.flip();
                        mbbAuthBuffer.put(mbbReceiveBuffer);
                        mbbReceiveBuffer.clear();
                    }
                }
                if (bytesReceived == -1) {
                    mbbAuthBuffer.clear();
                    close(channel);
                    break;
                } else {
                    // onReceive gets the text with its trailing CRLF; the key is then cancelled,
                    // so the selector reports no more reads for this client while the channel
                    // stays open.
                    onReceive(key, fullData);
                    key.cancel();
                    break;
                }
            }

        } catch (NeedsReadException nre) {
            /*TODO What to do here, Java NIO docs doesn't show any direction on how
             * this should be handled and what to do with a lot of
             * 'NeedsReadException' data in our message holder
             */

        } catch (Exception e) {
            mLogger.error(e.getMessage(), e);
            mbbAuthBuffer.clear();
            close(channel);
        }
    }

    /**
     * Registering a channel again with the same selector replaces its key's interest set, so
     * afterwards the key reports only writability.
     */
    public void setSocketToWriteOnlyMode(SocketChannel socketChannel) {
        try {
            socketChannel.register(moSelector, SelectionKey.OP_WRITE);
        } catch (IOException e) {

        }
    }

    public void setSocketToReadOnlyMode(SocketChannel socketChannel) {
        try {
            socketChannel.register(moSelector, SelectionKey.OP_READ);
        } catch (IOException e) {

        }
    }

    public void closeAll() throws IOException {
        // close(TlsChannel) also removes the socket, but pop has already taken it, so each client
        // is closed once.
        while (mcldClientSockets.size() > 0) {
            close(mcldClientSockets.pop());
        }
    }

    /**
     * Closes every client and stops listening; run() returns once the selector is closed.
     */
    public void close() throws IOException {
        closeAll();
        moSocketChannel.close();
        moSelector.close();
    }

    public void send(final byte[] abyPayload) throws Exception {
        send(mcldClientSockets, abyPayload);
    }

    public void send(final ConcurrentLinkedDeque<TlsChannel> cldSockets, final byte[] abyPayload) throws Exception {
        if (abyPayload.length > 0) {
            prepareTransmission(abyPayload);
            // An empty payload sends nothing to any client.
            for (TlsChannel socket : cldSockets) {
                // each client gets the whole message
                mbbMessage.rewind();
                writeToSocket(mbbMessage, socket);
            }
        }
    }

    public void sendTo(final TlsChannel socket, byte[] abyPayload) throws Exception {
        if (abyPayload.length > 0) {
            prepareTransmission(abyPayload);
            // No rewind is needed because prepareTransmission has just flipped a fresh buffer.
            writeToSocket(mbbMessage, socket);
        }
    }

    public void sendInLV(byte[] abyPayload) throws Exception {
        sendInLV(mcldClientSockets, abyPayload);
    }

    /**
     * Example: a 5-byte payload goes out to each client as 00 00 00 05 followed by the 5 bytes.
     */
    public void sendInLV(ConcurrentLinkedDeque<TlsChannel> cldSockets, byte[] abyPayload) throws Exception {
        if (abyPayload.length > 0) {
            prepareTransmission(abyPayload);
            for (TlsChannel socket : cldSockets) {
                // each client gets the whole length and message
                mbbLength.rewind();
                mbbMessage.rewind();
                writeToSocket(mbbLength, socket);
                writeToSocket(mbbMessage, socket);
            }
        }
    }

    public void sendToInLV(TlsChannel socket, byte[] abyPayload) throws Exception {
        if (abyPayload.length > 0) {
            prepareTransmission(abyPayload);
            writeToSocket(mbbLength, socket);
            writeToSocket(mbbMessage, socket);
        }
    }

    /**
     * onClose runs even when the channel was already closed, but not when closing it throws.
     */
    public void close(final TlsChannel socket) {
        try {
            mcldClientSockets.remove(socket);
            if (socket.isOpen())
                socket.close();
            onClose(socket);
        } catch (IOException ioe) {
            mLogger.error(ioe.getMessage(), ioe);
        }
    }

    /**
     * A null or closed channel is skipped silently. Every attempt counts toward the limit whether
     * or not it wrote anything, and a failed write waits 1 ms; bytes still unsent after the last
     * attempt close the client.
     */
    protected void writeToSocket(final ByteBuffer bb, final TlsChannel channel) throws Exception {
        if (channel != null && channel.isOpen()) {
            short sendTryCount = 0;
            while (sendTryCount < Constants.giSocketWriteRetryLimit && bb.hasRemaining()) {
                try {
                    channel.write(bb);
                } catch (IOException | NotYetConnectedException e) {
                    Thread.sleep(1);
                }
                sendTryCount++;
            }
            if (bb.hasRemaining()) {
                close(channel);
            }
        }
    }

    /**
     * Both buffers end flipped, with position 0 and limit at the data length, ready to be written
     * and rewound.
     */
    private void prepareTransmission(final byte[] abyPayload) {
        mbbLength.clear();
        mbbMessage = ByteBuffer.allocate(abyPayload.length);

        mbbLength.putInt(abyPayload.length);
        mbbLength.flip();

        mbbMessage.put(abyPayload);
        mbbMessage.flip();
    }

    public int getBacklogSize() {
        return miMaxBacklogSize;
    }

    public int getPortNumber() {
        return miPortNumber;
    }

    public String getIpAddress() {
        return msIpAddress;
    }

    public abstract void onReceive(SelectionKey key, String payLoad) throws Exception;

    public abstract void onConnect(TlsChannel socket);

    public abstract void onClose(TlsChannel socket);

    public abstract void onCloseAll();
}
