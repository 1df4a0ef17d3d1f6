package com.vmware.stellar.network.websocket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** RFC 6455 framing: a frame longer than the server's buffer is taken for an attack. */
public class WSUtilTest {

	@Test
	public void frameLongerThanTheBufferIsAnAttack() {
		WSUtil client = new WSUtil(1024, true, null);
		client.setData("x".repeat(300).getBytes(UTF_8));
		client.encode();
		WSUtil small = new WSUtil(100, false, null);
		small.setData(Arrays.copyOf(client.getBuffer().array(), client.getBuffer().limit()));
		small.processFrame();
		assertTrue(small.isAnAttackAttempt());
	}
}
