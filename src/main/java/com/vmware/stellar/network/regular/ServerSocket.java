/*
 * Runs a non-blocking NIO server on its own thread. The constructor binds and registers for
 * accepts; run then selects in a loop, accepting clients and reading from them. Each accepted
 * client is registered for reads, added to a shared deque and passed to onConnect. receive gathers
 * bytes until a chunk ends in CRLF, hands the whole text to onReceive once, then cancels the read
 * key. The send methods stage data in shared buffers through prepareTransmission and write it, raw
 * or with a 4-byte length prefix, to one client or all. Because the buffers are shared, one send
 * must finish before another starts. close shuts the clients, the listener and the selector, which
 * ends run.
 */
package com.vmware.stellar.network.regular;

import com.vmware.stellar.common.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ServerSocket extends Thread {

	private int miMaxBacklogSize;
	private int miPortNumber;
	private String msIpAddress;

	private ServerSocketChannel moSocket;
	private Selector moSelector;

	// used for writing data to socket
	private ByteBuffer mbbLength = ByteBuffer.allocate(4);
	/**
	 * prepareTransmission swaps this for a larger buffer when a message does not fit; it never
	 * shrinks back.
	 */
	private ByteBuffer mbbMessage = ByteBuffer.allocate(Constants.gshEightKiloByte);
	// used for reading data from socket.
	protected ByteBuffer mbbReceiveBuffer = ByteBuffer.allocate(1024);
	// used for authentication initially.
	protected ByteBuffer mbbAuthBuffer = ByteBuffer.allocate(Constants.gi32KiloByte);

	/**
	 * Broadcast targets for send and sendInLV; close(SocketChannel) removes entries, and a
	 * concurrent deque lets other threads iterate while run adds to it.
	 */
	protected ConcurrentLinkedDeque<SocketChannel> mcldClientSockets = new ConcurrentLinkedDeque<SocketChannel>();

	private static Log mLogger = LogFactory.getLog(ServerSocket.class);


	public ServerSocket(String v_sIpAddress, int v_iPortNumber, int v_iBacklogSize) throws IOException {
		msIpAddress = v_sIpAddress;
		miPortNumber = v_iPortNumber;
		miMaxBacklogSize = v_iBacklogSize;
		moSelector = Selector.open();
		moSocket = ServerSocketChannel.open();
		mLogger.debug("Starting ServerSocket on IP: " + msIpAddress + " port: " + miPortNumber);
		// Binding in the constructor makes a busy port or bad address fail here, before the thread
		// is started.
		moSocket.bind(new InetSocketAddress(msIpAddress, miPortNumber), miMaxBacklogSize);
		// The channel must be non-blocking before register, or register throws
		// IllegalBlockingModeException.
		moSocket.configureBlocking(false);
		moSocket.register(moSelector, SelectionKey.OP_ACCEPT);
	}

	public void run() {
		// keep serving after an error in a single selection round, until close()
		while (true) {
			try {
				while (true) {
					// Blocks until at least one registered channel is ready, or until the selector
					// is closed.
					moSelector.select();
					Set<SelectionKey> oSelectedKeys = moSelector.selectedKeys();
					Iterator<SelectionKey> oKeysIterator = oSelectedKeys.iterator();

					while (oKeysIterator.hasNext()) {
						SelectionKey oKey = oKeysIterator.next();

						if (oKey.isAcceptable()) {
							accept();
						} else if (oKey.isReadable()) {
							receive(oKey);
						}

						// The selector never clears its selected set itself, so a key left here
						// would be handled again after the next select.
						oKeysIterator.remove();
					}
				}
			} catch (ClosedSelectorException e) {
				// close() stopped the server.
				return;
			} catch (Exception e) {
				// Other errors are logged and the outer loop selects again. Keys not yet removed
				// stay in the selected set and are handled in the next round.
				mLogger.error(e.getMessage(), e);
			}
		}
	}

	private void accept() throws IOException {
		SocketChannel oSocket = moSocket.accept();
		oSocket.configureBlocking(false);
		oSocket.register(moSelector, SelectionKey.OP_READ);
		// The client is added before onConnect, so the callback can already reach it through a
		// broadcast.
		mcldClientSockets.addLast(oSocket);
		onConnect(oSocket);
	}

	/**
	 * The auth buffer caps how long one CRLF-terminated line may be; bytes that arrive across
	 * several readable events are carried between calls as the key's attachment.
	 */
	protected void receive(SelectionKey v_oKey) throws Exception {
		SocketChannel oSocket = (SocketChannel) v_oKey.channel();
		String sPayload = null;
		mbbReceiveBuffer.clear();
		mbbAuthBuffer.clear();
		// Bytes left over from an earlier partial read go in first, so new data is appended after
		// them.
		if (v_oKey.attachment() instanceof ByteBuffer) {
			mbbAuthBuffer.put((ByteBuffer) v_oKey.attachment());
			v_oKey.attach(null);
		}
		while(true) {
			int iRead = oSocket.read(mbbReceiveBuffer);
			if (iRead == -1) {
				close(oSocket);
				return;
			}
			// With no more bytes for now, the pending bytes are copied into an exact-size buffer
			// and attached to the key; 40 unterminated bytes become a 40-byte attachment.
			if (iRead == 0) {
				// keep the partial line until more data arrives
				mbbAuthBuffer.flip();
				ByteBuffer bbPending = ByteBuffer.allocate(mbbAuthBuffer.remaining());
				bbPending.put(mbbAuthBuffer);
				bbPending.flip();
				v_oKey.attach(bbPending);
				return;
			}

			mbbReceiveBuffer.flip();
			// A chunk that no longer fits in the auth buffer closes the client instead of
			// overflowing the buffer.
			if (mbbReceiveBuffer.remaining() > mbbAuthBuffer.remaining()) {
				close(oSocket);
				return;
			}

			// Decoding moves the position to the limit. The flip that follows sets the limit there
			// and the position back to 0, so the same bytes can be copied.
			String sReceivedData = StandardCharsets.UTF_8.decode(mbbReceiveBuffer).toString();
			// Only the end of this chunk is tested, so a line ends when a read happens to finish
			// with CRLF.
			if(sReceivedData.endsWith("\r\n")) {
				mbbReceiveBuffer.flip();
				mbbAuthBuffer.put(mbbReceiveBuffer);
				mbbAuthBuffer.flip();
				sPayload = StandardCharsets.UTF_8.decode(mbbAuthBuffer).toString();
				mLogger.info(sPayload.length());
				break;
			}

			mbbReceiveBuffer.flip();
			mbbAuthBuffer.put(mbbReceiveBuffer);
			mbbReceiveBuffer.clear();
		}

		try {
			onReceive(oSocket, sPayload, true);
			// After one full line is handled, cancelling the key stops further reads on this
			// channel while leaving it open and in the client deque.
			v_oKey.cancel();
		} catch (Exception ex) {
			mLogger.error(ex.getMessage(), ex);
			// A failing onReceive drops the client.
			close(oSocket);
		}
	}

	public void send(byte[] v_baData) throws Exception {
		send(mcldClientSockets, v_baData);
	}

	public void sendTo(SocketChannel v_oSocket, byte[] v_baData) throws Exception {
		if(v_baData.length > 0) {
			prepareTransmission(v_baData);
			writeToSocket(mbbMessage, v_oSocket);
		}
	}

	/**
	 * The data is staged once; rewind puts the position back to 0 and keeps the limit, so every
	 * client gets the full message.
	 */
	public void send(ConcurrentLinkedDeque<SocketChannel> v_index, byte[] v_baData) throws Exception {
		if(v_baData.length > 0) {
			prepareTransmission(v_baData);
			for(SocketChannel oSocket : v_index) {
				mbbMessage.rewind();
				writeToSocket(mbbMessage, oSocket);
			}
		}
	}

	/**
	 * LV means a 4-byte big-endian length followed by the bytes, the framing that
	 * ClientSocket.receive expects.
	 */
	public void sendInLV(byte[] v_baData) throws Exception {
		sendInLV(mcldClientSockets, v_baData);
	}

	public void sendToInLV(SocketChannel v_oSocket, byte[] v_baData) throws Exception {
		if(v_baData.length > 0) {
			prepareTransmission(v_baData);

			writeToSocket(mbbLength, v_oSocket);
			writeToSocket(mbbMessage, v_oSocket);
		}
	}

	public void sendInLV(ConcurrentLinkedDeque<SocketChannel> v_index, byte[] v_baData) throws Exception {
		if(v_baData.length > 0) {
			prepareTransmission(v_baData);

			for(SocketChannel oSocket : v_index) {
				mbbLength.rewind();
				mbbMessage.rewind();
				writeToSocket(mbbLength, oSocket);
				writeToSocket(mbbMessage, oSocket);
			}
		}
	}

	/**
	 * A write that returns 0 sleeps 1 ms and is not counted; only exceptions use up the retry
	 * limit. If bytes are still left when the loop ends, the client is closed. A null or closed
	 * channel is skipped without error.
	 */
	protected void writeToSocket(ByteBuffer mcbb, SocketChannel v_oSocket) throws Exception {
		if(v_oSocket != null && v_oSocket.isOpen()) {
			short miCurrentTry = 0;
			while (miCurrentTry < Constants.giSocketWriteRetryLimit && mcbb.hasRemaining()) {
				try {
					if (v_oSocket.write(mcbb) == 0) {
						// send buffer is full, wait for the client to drain it.
						Thread.sleep(1);
					}
				} catch (IOException | NotYetConnectedException e) {
					// it could be that the client is not yet connected.
					// if so, just retry after 1 ms.
					Thread.sleep(1);
					miCurrentTry++;
				}
			} 
			if(mcbb.hasRemaining()) {
				close(v_oSocket);
			}
		}
	}

	/**
	 * Clears both staged buffers and refills them. For example, 20000 bytes into a smaller message
	 * buffer first allocates a new 20000-byte buffer; flip makes the 4 length bytes and the data
	 * readable.
	 */
	private void prepareTransmission(byte[] v_baData) {
		mbbLength.clear();
		mbbMessage.clear();

		if(mbbMessage.capacity() < v_baData.length) {
			mbbMessage = ByteBuffer.allocate(v_baData.length);
		}

		mbbLength.putInt(v_baData.length);
		mbbLength.flip();

		mbbMessage.put(v_baData);
		mbbMessage.flip();
	}

	/**
	 * The client is removed from the deque before it is closed. If closing throws, the error is
	 * logged and onClose is not called.
	 */
	public void close(SocketChannel v_oSocket) {
		try {
			mcldClientSockets.remove(v_oSocket);
			if(v_oSocket.isOpen())
				v_oSocket.close();
			onClose(v_oSocket);
		} catch (IOException ioe) {
			mLogger.error(ioe.getMessage(), ioe);
		}
	}

	public void closeAll() {
		while (mcldClientSockets.size() > 0) {
			// pop takes the head, so the remove inside close(SocketChannel) finds nothing more to
			// drop.
			SocketChannel oSocket = mcldClientSockets.pop();
			close(oSocket);
		}
	}

	/**
	 * Closes every client and stops listening; run() returns once the selector is closed.
	 */
	public void close() throws IOException {
		closeAll();
		moSocket.close();
		moSelector.close();
	}

	/**
	 * Register sets this key's interest to reads only. An IOException is ignored.
	 */
	public void setSocketToReadOnlyMode(SocketChannel v_oSocket) {
		try {
			v_oSocket.register(moSelector, SelectionKey.OP_READ);
		} catch (IOException e) {
		}
	}

	public void setSocketToWriteOnlyMode(SocketChannel v_oSocket) {
		try {
			v_oSocket.register(moSelector, SelectionKey.OP_WRITE);
		} catch (IOException e) {
		}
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

	public abstract void onConnect(SocketChannel v_oSocket);
	public abstract void onClose(SocketChannel v_oSocket);
	public abstract void onCloseAll();
	/**
	 * receive always passes true for v_bComplete.
	 */
	public abstract void onReceive(SocketChannel v_oSocket, String v_sPayload, boolean v_bComplete) throws Exception;

}
