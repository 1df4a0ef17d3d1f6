/*
 * Builds and parses single WebSocket frames over two fixed buffers and produces the upgrade
 * handshake reply. A caller loads raw bytes with setData, then either parses them with
 * processFrame, optionally checks isAnAttackAttempt, and unmasks with decode, or wraps them as a
 * frame with encode; getBuffer returns the result either way. The header fields read by
 * processFrame are instance state that decode depends on, so each incoming frame needs setData and
 * processFrame in that order before decode. readFrame is a separate static helper that pulls
 * exactly one frame off a blocking stream.
 */
package com.vmware.stellar.network.websocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;

public class WSUtil {

    /**
     * Fixed 4-byte mask key, filled from the frame on decode or from a random int on encode.
     */
    private ByteBuffer mbbMaskKey;
    private ByteBuffer mbbBuffer;
    private ByteBuffer mbbCodingBuffer;
    private long mlMaxDataLength;
    private int miPayloadLength;
    private short mshBytesNeededForDataLength;
    /**
     * Big-endian scratch for the extended length; setData zeroes it so the 2-byte form leaves the
     * high bytes zero.
     */
    private byte[] mbaPayloadSize = new byte[8];
    private byte mbyFirstByte;
    private byte mbySecondByte;
    private byte mbyMask;
    private boolean mbMask;
    private boolean mbRequireMasking;
    private Log mLogger;

    public WSUtil(final long maxDataLength, final boolean requireMasking, final Log logger) {
        mLogger = logger;
        mlMaxDataLength = maxDataLength;
        mbRequireMasking = requireMasking;
        mbbBuffer = ByteBuffer.allocate(16384);
        mbbMaskKey = ByteBuffer.allocate(4);
        mbbCodingBuffer = ByteBuffer.allocate(16384);
        miPayloadLength = 0;
        mshBytesNeededForDataLength = 0;
    }

    /**
     * Data larger than the 16384-byte input buffer makes put throw BufferOverflowException. An
     * empty array resets nothing and leaves the previous frame state in place.
     */
    public final void setData(final byte[] abyData) {
        if (abyData.length > 0) {
            mbbBuffer.clear();
            mbbBuffer.put(abyData);
            mbbBuffer.flip();
            mbbCodingBuffer.clear();
            mbbMaskKey.clear();
            for (short shIndex = 0; shIndex < mbaPayloadSize.length; shIndex++)
                mbaPayloadSize[shIndex] = 0;
        }
    }

    /**
     * Example: a first byte of 0x81 passes both masks, while 0x02 fails the 0x81 test and is
     * flagged; a length of -1 from an oversized 8-byte length is flagged too.
     */
    public boolean isAnAttackAttempt() {
        if (miPayloadLength < 0 || miPayloadLength > mlMaxDataLength || ((mbyFirstByte & 0x82) == 0) || ((mbyFirstByte & 0x81) == 0))
            return true;
        else
            return false;
    }

    public void processFrame() {
        //Byte 1
        mbyFirstByte = mbbBuffer.get();
        //Byte 2
        mbySecondByte = mbbBuffer.get();
        // The byte is sign-extended to an int, so this is nonzero only when its top bit, the mask
        // flag, is set.
        mbMask = (mbySecondByte & 0xFFFFFF80) != 0;
        // Clearing the top bit leaves 0 to 127: lengths up to 125 are literal, and 126 or 127
        // select the 2- or 8-byte forms.
        miPayloadLength = (byte) (mbySecondByte & 0xFFFFFF7F);
        if (miPayloadLength <= -1 || miPayloadLength >= 126) { //get real payload Length
            if (miPayloadLength == 126) {
                mbaPayloadSize[6] = mbbBuffer.get();
                mbaPayloadSize[7] = mbbBuffer.get();
                // Example: bytes 0x01 0x00 give 256; the zeroed leading bytes keep the signed
                // BigInteger positive.
                miPayloadLength = new BigInteger(mbaPayloadSize).intValue();
            } else {
                for (short shIndex = 0; shIndex < mbaPayloadSize.length; shIndex++) {
                    mbaPayloadSize[shIndex] = mbbBuffer.get();
                }
                long lPayloadLength = new BigInteger(mbaPayloadSize).longValue();
                miPayloadLength = (lPayloadLength < 0 || lPayloadLength > Integer.MAX_VALUE) ? -1 : (int) lPayloadLength;
            }
        }
    }

    /**
     * Reads one whole frame from the stream into the buffer, however the stream splits it and
     * nothing past it, and returns its length. End of stream throws EOFException, and a frame
     * longer than the buffer an IOException.
     */
    public static int readFrame(final DataInputStream in, final byte[] abyBuffer) throws IOException {
        in.readFully(abyBuffer, 0, 2);
        int iLength = abyBuffer[1] & 0x7F;
        int iHeaderLength = 2 + (iLength == 126 ? 2 : iLength == 127 ? 8 : 0) + ((abyBuffer[1] & 0x80) != 0 ? 4 : 0);
        in.readFully(abyBuffer, 2, iHeaderLength - 2);
        long lPayloadLength = iLength < 126 ? iLength : new BigInteger(1, Arrays.copyOfRange(abyBuffer, 2, iLength == 126 ? 4 : 10)).longValue();
        if (lPayloadLength > abyBuffer.length - iHeaderLength)
            throw new IOException("Frame of " + lPayloadLength + " bytes does not fit the buffer");
        in.readFully(abyBuffer, iHeaderLength, (int) lPayloadLength);
        return iHeaderLength + (int) lPayloadLength;
    }

    public final ByteBuffer getBuffer() {
        return mbbCodingBuffer;
    }

    public final void decode() {
        // Example: a masked frame with 10 bytes left after the header has 6 bytes of payload
        // available.
        int iAvailable = mbbBuffer.remaining() - (mbMask ? mbbMaskKey.capacity() : 0);
        if (miPayloadLength < 0 || miPayloadLength > iAvailable)
            throw new BufferUnderflowException();
        if (mbbCodingBuffer.capacity() < miPayloadLength)
            mbbCodingBuffer = ByteBuffer.allocate(miPayloadLength);

        if (mbMask) {
            //Client handshake and data exachange will always be masked
            short shIndex;
            for (shIndex = 0; shIndex < mbbMaskKey.capacity(); shIndex++)
                mbbMaskKey.put(mbbBuffer.get());
            for (shIndex = 0; shIndex < miPayloadLength; shIndex++) { //if we have the mask key then we process using that
                // The mask key is read by absolute index, so its position left by the puts above
                // does not affect the XOR.
                mbbCodingBuffer.put((byte) (mbbBuffer.get() ^ mbbMaskKey.get(shIndex % 4)));
            }
        } else //We may have some non client applications talking to us from the server
            //At some point here there can be masking performed using the mbbMaskKey
            mbbCodingBuffer.put(mbbBuffer.array(), mbbBuffer.position(), miPayloadLength);
        mbbCodingBuffer.flip();
    }

    public final void encode() {
        //Byte1 - To keep things simple we will always send a single binary frame
        mbyMask = (byte) (mbRequireMasking ? 0x80 : 0x00);
        // 0x82 marks a final binary frame, so every payload goes out as one frame.
        mbyFirstByte = (byte) 0x82;
        //Byte2
        mshBytesNeededForDataLength = (short) (mbbBuffer.limit() < 126 ? 1 : mbbBuffer.limit() < 65636 ? 2 : 8);

        // The 16 spare bytes cover the largest header: 1 byte, 1 length byte, 8 extended length
        // bytes and 4 mask bytes.
        if (mbbCodingBuffer.capacity() < mbbBuffer.limit() + 16)
            mbbCodingBuffer = ByteBuffer.allocate(mbbBuffer.limit() + 16);

        mbbCodingBuffer.put(mbyFirstByte);
        writeLength();
        if (mbRequireMasking) {
            mbbMaskKey.clear();
            mbbMaskKey.putInt(RandomUtils.nextInt());
            mbbCodingBuffer.put(mbbMaskKey.array());
            // Each payload byte is XORed with mask key byte index mod 4, and the relative get
            // advances the input.
            for (int iIndex = 0; iIndex < mbbBuffer.limit(); iIndex++)
                mbbCodingBuffer.put((byte) (mbbBuffer.get() ^ mbbMaskKey.get(iIndex % 4)));
        } else
            mbbCodingBuffer.put(mbbBuffer);
        mbbCodingBuffer.flip();
    }

    public ByteBuffer getDefaultResponseToHandshake(final Matcher mMatcher) throws Exception {
        MessageDigest mdMessageDigest = MessageDigest.getInstance("SHA-1");
        // The accept value is the Base64 SHA-1 of the client key from group 1 plus the fixed
        // handshake suffix; the matcher must already have matched or group throws.
        String sSecurityKey = DatatypeConverter.printBase64Binary(mdMessageDigest.digest((mMatcher.group(1).trim() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
        String sResponse = String.format(
                "HTTP/1.1 101 Switching Protocols\r\n" +
                        "Connection: Upgrade\r\n" +
                        "Upgrade: websocket\r\n" +
                        "Sec-WebSocket-Accept: %s\r\n\r\n", sSecurityKey);
        // Allocating by character count works because the reply is all ASCII, so its UTF-8 bytes
        // equal its characters.
        ByteBuffer bbToReturn = ByteBuffer.allocate(sResponse.length()).put(sResponse.getBytes("UTF-8"));
        bbToReturn.flip();
        return bbToReturn;
    }

    /**
     * A missing header counts as true; any value other than "true", ignoring case, parses as
     * false.
     */
    public boolean isCompressMsgHeaderSet(Matcher mMatcher) {
        boolean bToReturn = true;
        if (mMatcher.find())
            bToReturn = Boolean.parseBoolean(mMatcher.group(1).trim());
        return bToReturn;
    }

    private void writeLength() {
        // Example: a 300-byte masked payload writes 126|0x80 followed by the short 300; a 5-byte
        // one writes the single byte 0x85.
        switch (mshBytesNeededForDataLength) {
            case 1:
                mbbCodingBuffer.put((byte) (mbbBuffer.limit() | mbyMask));
                break;
            case 2:
                mbbCodingBuffer.put((byte) (126 | mbyMask));
                mbbCodingBuffer.putShort((short) mbbBuffer.limit());
                break;
            case 8:
                mbbCodingBuffer.put((byte) (127 | mbyMask));
                mbbCodingBuffer.putLong(mbbBuffer.limit());
        }
    }
}
