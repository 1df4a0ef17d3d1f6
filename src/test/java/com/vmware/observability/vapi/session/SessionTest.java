/*
 * Tests SessionManagerImpl expiry on one session placed straight into its _sessions map.
 * Timestamps are moved back with secondsAgo, and getSessionAndUpdateAccess must return the session
 * while both ages are under the limit and null once either is over. The expired session is then
 * refused by SessionAuthnHandlerImpl and removed by cleanObsoleteSessions.
 */
package com.vmware.observability.vapi.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.observability.vapi.authn.PrincipalIdImpl;
import com.vmware.observability.vapi.authn.SessionAuthnHandlerImpl;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.security.AuthenticationHandler.AuthenticationResult;
import com.vmware.vapi.security.PrincipalId;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** A session ends 120 s after its last use, and 120 s after its creation however often it is used. */
public class SessionTest {
	private static Calendar secondsAgo(int seconds) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.SECOND, -seconds);
		return time;
	}

	@Test
	public void expiresWhenIdleOrOldAndIsThenRefused() {
		SessionManagerImpl manager = new SessionManagerImpl();
		Session session = new Session("s1", new AuthenticationResult() {
			public PrincipalId getUser() {
				return new PrincipalIdImpl(new com.vmware.vim.sso.PrincipalId("alice", "vsphere.local"));
			}

			public List<PrincipalId> getGroups() {
				return Collections.emptyList();
			}
		});
		manager._sessions.put("s1", session);
		assertEquals("ALICE@VSPHERE.LOCAL", session.getInfo().getUser());

		session.getInfo().setCreatedTime(secondsAgo(110));
		session.getInfo().setLastAccessedTime(secondsAgo(110));
		// At 110 s on both clocks the session is still live, and this access resets its
		// last-access time to now.
		assertSame(session, manager.getSessionAndUpdateAccess("s1"));
		assertTrue(secondsAgo(1).before(session.getInfo().getLastAccessedTime()));

		// At 121 s after creation the session is refused, although it was just accessed.
		session.getInfo().setCreatedTime(secondsAgo(121));
		assertNull(manager.getSessionAndUpdateAccess("s1"));
		session.getInfo().setCreatedTime(secondsAgo(60));
		// The session is young enough by creation but has been idle for 121 s, so it is refused
		// again.
		session.getInfo().setLastAccessedTime(secondsAgo(121));
		assertNull(manager.getSessionAndUpdateAccess("s1"));

		SessionAuthnHandlerImpl handler = new SessionAuthnHandlerImpl();
		handler.setSessionProvider(manager);
		String[] outcome = new String[1];
		handler.authenticate(SecurityContextFactory.createSessionSecurityContext("s1".toCharArray()), new AsyncHandle<AuthenticationResult>() {
			public void setResult(AuthenticationResult result) {
				outcome[0] = "admitted";
			}

			public void setError(RuntimeException error) {
				outcome[0] = error.getMessage();
			}
		});
		assertEquals("No session found", outcome[0]);
		// The refusals left the session in the map, so cleanup removes exactly that one.
		assertEquals(1, manager.cleanObsoleteSessions());
		assertTrue(manager._sessions.isEmpty());
	}
}
