/*
 * Opens a TLS client socket that uses the same length-prefixed receive and raw send as
 * ClientSocket. A socket factory is built from a trust store file, given as arguments or read from
 * Cache settings, and host-name checking is turned on before the handshake. The trust-store values
 * are also set as JVM-wide system properties. A buffered input stream supplies the mark and reset
 * that isConnectionClosed uses to peek one byte without losing it. receive fills one reusable
 * buffer that the other getters share until the next call.
 */
package com.vmware.stellar.network.secure;

import com.vmware.stellar.common.Cache;
import com.vmware.stellar.common.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSLClientSocket {

	private SSLSocket moSocket;
	private int miPayloadLength = 0;
	private SSLSocketFactory moSocketFactory ;
	protected byte[] mbaBuffer;
	protected DataInputStream moInputStream;
	protected DataOutputStream moOutputStream;
	protected String msPayload = null;
	private static Log mLogger = LogFactory.getLog(SSLClientSocket.class);
	/**
	 * Set only by the settings-based constructor; it stays null when trust-store values are passed
	 * in.
	 */
	private Cache moCache;

	public SSLClientSocket(String v_sIp, int v_iPort, String i_sTrustStoreKey, String i_sTrustStorePassword, String i_sTrustStoreType) throws Exception { 
		mbaBuffer = new byte[Constants.gsh16KiloByte];
		
		// These properties apply to the whole JVM and stay set after this object is gone; this
		// socket itself uses the explicitly built factory.
		System.setProperty("javax.net.ssl.trustStore", i_sTrustStoreKey); 
		System.setProperty("javax.net.ssl.trustStorePassword", i_sTrustStorePassword);
		System.setProperty("javax.net.ssl.trustStoreType", i_sTrustStoreType);


		moSocketFactory = createSocketFactory(i_sTrustStoreKey, i_sTrustStorePassword, i_sTrustStoreType);
		mLogger.debug("Connecting to IP: " + v_sIp + " port: " + v_iPort);
		moSocket = (SSLSocket)moSocketFactory.createSocket(InetAddress.getByName(v_sIp), v_iPort);
		SSLParameters oParameters = moSocket.getSSLParameters();
		// The "HTTPS" algorithm makes the handshake check that the server certificate matches the
		// host. It is set before any I/O, so it applies to the handshake that the first read or
		// write starts.
		oParameters.setEndpointIdentificationAlgorithm("HTTPS");
		moSocket.setSSLParameters(oParameters);
		// BufferedInputStream supplies the mark and reset support that isConnectionClosed depends
		// on.
		moInputStream = new DataInputStream(new BufferedInputStream(moSocket.getInputStream()));
		moOutputStream = new DataOutputStream(moSocket.getOutputStream());
		moSocket.setSoTimeout(10000);
	}
	
	/**
	 * Reads the trust-store path, password and type from Cache settings, looking each one up
	 * twice.
	 */
	public SSLClientSocket(String v_sIp, int v_iPort) throws Exception {
		mbaBuffer = new byte[Constants.gsh16KiloByte];
		moCache = Cache.getInstance();
		
		System.setProperty("javax.net.ssl.trustStore", moCache.getStellarSetting("SSLClientSocket.trustStore")); 
		System.setProperty("javax.net.ssl.trustStorePassword", moCache.getStellarSetting("SSLClientSocket.trustStorePassword"));
		System.setProperty("javax.net.ssl.trustStoreType", moCache.getStellarSetting("SSLClientSocket.trustStoreType"));


		moSocketFactory = createSocketFactory(moCache.getStellarSetting("SSLClientSocket.trustStore"), moCache.getStellarSetting("SSLClientSocket.trustStorePassword"), moCache.getStellarSetting("SSLClientSocket.trustStoreType"));
		mLogger.debug("Connecting to IP: " + v_sIp + " port: " + v_iPort);
		moSocket = (SSLSocket)moSocketFactory.createSocket(InetAddress.getByName(v_sIp), v_iPort);
		SSLParameters oParameters = moSocket.getSSLParameters();
		oParameters.setEndpointIdentificationAlgorithm("HTTPS");
		moSocket.setSSLParameters(oParameters);
		moInputStream = new DataInputStream(new BufferedInputStream(moSocket.getInputStream()));
		moOutputStream = new DataOutputStream(moSocket.getOutputStream());
		moSocket.setSoTimeout(10000);
	}

	/**
	 * Loads the trust store, closing the file even if load fails, and builds a TLS context with no
	 * key managers (so no client certificate) and the default random source.
	 */
	private static SSLSocketFactory createSocketFactory(String i_sTrustStore, String i_sPassword, String i_sType) throws Exception {
		KeyStore oTrustStore = KeyStore.getInstance(i_sType);
		FileInputStream oIn = new FileInputStream(i_sTrustStore);
		try {
			oTrustStore.load(oIn, i_sPassword.toCharArray());
		} finally {
			oIn.close();
		}
		TrustManagerFactory oTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		oTmf.init(oTrustStore);
		SSLContext oContext = SSLContext.getInstance("TLS");
		oContext.init(null, oTmf.getTrustManagers(), null);
		return oContext.getSocketFactory();
	}

	public int getPayloadLength(){
		return miPayloadLength;
	}

	// Stream read doesn't guarantee to read all the bytes .. make it predictible.
	public void receive() throws IOException {

		// read length of message from input stream. Blocks until 4 bytes of data are available.
		int iLength = moInputStream.readInt();
		// The limit is the buffer's length, but each read call is capped by
		// Constants.gshEightKiloByte, so a long payload can take several reads.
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
			// Reads land at the filled offset; a 5000-byte payload read as 3000 then 2000 bytes
			// fills offsets 0 to 4999.
			iBytesRead = moInputStream.read(mbaBuffer, iTotalBytesRead, Math.min(iRemainingBytes, Constants.gshEightKiloByte));
			if( iBytesRead == -1) {
				mLogger.warn("End of stream reached. Pending bytes to be read " + iRemainingBytes);
				break;
			}
			iRemainingBytes -= iBytesRead;
			iTotalBytesRead += iBytesRead;
		}

		if (iRemainingBytes <= 0) {
			// Uses the platform default charset.
			msPayload = new String(Arrays.copyOf(mbaBuffer, miPayloadLength));
			return;
		} else {
			mLogger.error("Could not read entire " + miPayloadLength + " bytes of payload. ");
			throw new IOException("End Of Stream reached");
		}
	}

	/**
	 * Gunzips the whole buffer, zero padding included, and returns null after logging any failure.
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
	 * Returns the internal array itself, which the next receive overwrites.
	 */
	public byte[] getRawPayload() {
		return mbaBuffer;
	}

	public String getPayload() {
		return msPayload;
	}

	/**
	 * No length prefix is added, and the method always returns 0.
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
	 * Each attempt sleeps 1 s, marks, reads one byte and resets, so a byte that arrives stays in
	 * the stream for receive. Only -1 returns true. IOExceptions, including read timeouts, are
	 * logged and the next attempt runs. An interrupt is logged and the loop also continues to the
	 * next attempt.
	 */
	public boolean isConnectionClosed(int i_iRetry) {
		for (int i = 0; i < i_iRetry; i++) {
            try {
                Thread.sleep(1000);
                moInputStream.mark(1);
                int n = moInputStream.read();
                if (n == -1) {
                    mLogger.info("Connection is found to be closed by remote end.");
                    return true;
                } else {
                    moInputStream.reset();
                    if(mLogger.isDebugEnabled())
                        mLogger.debug("Input stream read data :: " + i +" " + n);
                }
            } catch (IOException e) {
            	mLogger.error("Logging web socket connection activeness exception trace", e);
            } catch (InterruptedException e) {
            	mLogger.error(e);
            }
            
        }
		
		return false;
	}

}
