package com.vmware.stellar.network.websocket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** RFC 6455 framing and opening handshake, with the examples of the RFC. */
public class WSUtilTest {

	@Test
	public void handshakeAcceptKey() throws Exception {
		Matcher key = Pattern.compile("Sec-WebSocket-Key: (.*)").matcher("GET /o HTTP/1.1\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n");
		assertTrue(key.find());
		String reply = UTF_8.decode(new WSUtil(0, false, null).getDefaultResponseToHandshake(key)).toString();
		assertTrue(reply.startsWith("HTTP/1.1 101 "));
		assertTrue(reply.contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n"));
	}

	@Test
	public void decodesMaskedClientFrame() {
		WSUtil server = new WSUtil(1024, false, null);
		server.setData(new byte[] { (byte) 0x81, (byte) 0x85, 0x37, (byte) 0xfa, 0x21, 0x3d, 0x7f, (byte) 0x9f, 0x4d, 0x51, 0x58 });
		server.processFrame();
		assertFalse(server.isAnAttackAttempt());
		server.decode();
		assertEquals("Hello", UTF_8.decode(server.getBuffer()).toString());
	}

	@Test
	public void maskedFrameWithTwoByteLengthRoundTrips() {
		String text = "x".repeat(300);
		WSUtil client = new WSUtil(1024, true, null);
		client.setData(text.getBytes(UTF_8));
		client.encode();
		ByteBuffer frame = client.getBuffer();
		byte[] bytes = Arrays.copyOf(frame.array(), frame.limit());
		assertEquals(2 + 2 + 4 + 300, bytes.length);
		assertArrayEquals(new byte[] { (byte) 0x82, (byte) 0xFE, 0x01, 0x2C }, Arrays.copyOf(bytes, 4));

		WSUtil server = new WSUtil(16384, false, null);
		server.setData(bytes);
		server.processFrame();
		assertFalse(server.isAnAttackAttempt());
		server.decode();
		assertEquals(text, UTF_8.decode(server.getBuffer()).toString());

		WSUtil small = new WSUtil(100, false, null);
		small.setData(bytes);
		small.processFrame();
		assertTrue(small.isAnAttackAttempt());
	}
}
