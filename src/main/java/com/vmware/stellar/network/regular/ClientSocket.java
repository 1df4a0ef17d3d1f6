/*
 * Connects a blocking TCP socket to a host and port and reads length-prefixed messages from it.
 * receive reads a 4-byte big-endian length and then exactly that many bytes into one reusable
 * buffer, keeping them both as raw bytes and as a String. The raw buffer, the String and the
 * length all belong to the most recent receive, and the next receive overwrites them. send writes
 * bytes with no length prefix. A pushback stream sits under the data stream so isConnectionClosed
 * can peek one byte and return it for a later receive.
 */
package com.vmware.stellar.network.regular;

import com.vmware.stellar.common.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientSocket {

	private Socket moSocket;
	private int miPayloadLength = 0;
	/**
	 * Holds at most one message and is reused by every receive; getRawPayload and
	 * getUncompressedPayload both read it in place.
	 */
	protected byte[] mbaBuffer;
	protected DataInputStream moInputStream;
	protected DataOutputStream moOutputStream;
	/**
	 * Also wrapped by moInputStream, so a byte unread here is the first byte the next readInt
	 * sees.
	 */
	private PushbackInputStream moPushbackStream;
	private static Log mLogger = LogFactory.getLog(ClientSocket.class);
	protected String msPayload = null;

	public ClientSocket (String v_sIp, int v_iPort) throws IOException { 
		mbaBuffer = new byte[Constants.gshEightKiloByte];

		mLogger.debug("Connecting to IP: " + v_sIp + " port: " + v_iPort);
		moSocket = new Socket(InetAddress.getByName(v_sIp), v_iPort);
		moPushbackStream = new PushbackInputStream(moSocket.getInputStream());
		moInputStream = new DataInputStream(moPushbackStream);
		moOutputStream = new DataOutputStream(moSocket.getOutputStream());
		// Reads that wait 10000 ms with no data throw SocketTimeoutException instead of blocking
		// forever.
		moSocket.setSoTimeout(10000);
	}

	public int getPayloadLength(){
		return miPayloadLength;
	}

	// Stream read doesn't guarantee to read all the bytes .. make it predictible.
	public void receive() throws IOException {

		// read length of message from input stream. Blocks until 4 bytes of data are available.
		int iLength = moInputStream.readInt();
		// Checked before the length is used as a read bound, so a negative or oversized length
		// fails here and never reaches the buffer.
		if (iLength < 0 || iLength > mbaBuffer.length) {
			mLogger.error("Invalid payload length received: " + iLength);
			throw new IOException("Invalid payload length: " + iLength);
		}
		miPayloadLength = iLength;

		// fill buffer until payload is read in its entirety.
		Arrays.fill(mbaBuffer, (byte)0);
		int iRemainingBytes = miPayloadLength;
		int iTotalBytesRead = 0;
		int iBytesRead = 0;
		while(iRemainingBytes > 0) {
			// Each read lands at the offset already filled. For example, if a 5000-byte payload
			// gets 3000 bytes first, the next read starts at offset 3000 and asks for at most
			// 2000.
			iBytesRead = moInputStream.read(mbaBuffer, iTotalBytesRead, Math.min(iRemainingBytes, Constants.gshEightKiloByte));
			if( iBytesRead == -1) {
				mLogger.warn("End of stream reached. Pending bytes to be read " + iRemainingBytes);
				break;
			}
			iRemainingBytes -= iBytesRead;
			iTotalBytesRead += iBytesRead;
		}

		if (iRemainingBytes <= 0) {
			// Decoded with the platform default charset, using only the payload bytes and not the
			// zero padding after them.
			msPayload = new String(Arrays.copyOf(mbaBuffer, miPayloadLength));
			return;
		} else {
			mLogger.error("Could not read entire " + miPayloadLength + " bytes of payload. ");
			throw new IOException("End Of Stream reached");
		}
	}

	/**
	 * Gunzips the whole buffer, not only miPayloadLength bytes. Any failure, such as data that is
	 * not gzip, is logged and gives null.
	 */
	public String getUncompressedPayload() {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(mbaBuffer);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPInputStream uzip = new GZIPInputStream(bais);
			byte[] iaBuffer = new byte[1024];
			int iSize = 0;
			while ((iSize = (uzip.read(iaBuffer))) > 0) {
				baos.write(iaBuffer, 0, iSize);
			}
			baos.flush();
			baos.close();
			bais.close();
			uzip.close();
			return baos.toString();
		} catch (Exception e) {
			mLogger.info("Caught exception: " + e);
			return null;
		}
	}

	/**
	 * Returns the internal array at full capacity, not a copy, so the next receive changes what
	 * the caller holds.
	 */
	public byte[] getRawPayload() {
		return mbaBuffer;
	}

	public String getPayload() {
		return msPayload;
	}

	/**
	 * Sends the bytes as given, with no length prefix. An empty array sends nothing, and the
	 * method returns 0 in every case.
	 */
	public int send(byte[] v_baData) throws Exception {
		if(v_baData.length > 0) {
			moOutputStream.write(v_baData);
			moOutputStream.flush();
		}
		return 0;
	}

	public void close() throws IOException {
		if(moSocket != null && moSocket.isConnected()) {
			moSocket.close();
		}
	}

	public boolean isConnected() {
		return ((moSocket != null)? moSocket.isConnected() : false);
	}

	public boolean isClosed() {
		return ((moSocket != null)? moSocket.isClosed() : false);
	}
	
	/**
	 * Tries up to i_iRetry times, sleeping 1 s before each one-byte read. -1 means the peer closed
	 * the stream; a real byte is pushed back so no data is lost. An IOException, such as the 10 s
	 * read timeout on an idle link, counts as still open, so three retries on a quiet live peer
	 * take about 33 s and return false. An interrupt restores the flag and stops early with false.
	 */
	public boolean isConnectionClosed(int i_iRetry) {
		for (int i = 0; i < i_iRetry; i++) {
            try {
                Thread.sleep(1000);
                int n = moPushbackStream.read();
                if (n == -1) {
                    mLogger.info("Connection is found to be closed by remote end.");
                    return true;
                } else {
                    moPushbackStream.unread(n);
                    if(mLogger.isDebugEnabled())
                        mLogger.debug("Input stream read data :: " + i +" " + n);
                }
            } catch (IOException e) {
                if(mLogger.isDebugEnabled())
                    mLogger.debug("Logging web socket connection activeness exception trace", e);
            } catch (InterruptedException e) {
            	mLogger.error(e);
            	Thread.currentThread().interrupt();
            	break;
            }
            
        }
		
		return false;
	}
}
