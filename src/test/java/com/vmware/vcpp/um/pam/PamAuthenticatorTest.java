/*
 * Checks PamAuthenticator against the host's PAM stack: a local user with a known password is
 * created before the tests and removed after, and one test expects its result codes for a right
 * password, a wrong one and an unknown user.
 */
package com.vmware.vcpp.um.pam;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Needs root and /etc/pam.d/vmware-um-pam (install.sh); creates and removes a local user. */
public class PamAuthenticatorTest {

	private static final String USER = "umpamtest";

	private static int sh(String command) throws Exception {
		return new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
	}

	@BeforeClass
	public static void createUser() throws Exception {
		// The password is set only if useradd succeeds; a nonzero status, as when the user already
		// exists or root is missing, fails the class setup.
		assertEquals(0, sh("useradd -m " + USER + " && echo " + USER + ":Secret-42 | chpasswd"));
	}

	@AfterClass
	public static void removeUser() throws Exception {
		// Its exit status is ignored, so a failed removal does not fail the run.
		sh("userdel -r " + USER);
	}

	@Test
	public void authenticatesLocalUser() {
		PamAuthenticator authenticator = new PamAuthenticator();
		assertEquals(PamAuthenticator.SUCCESS, authenticator.authenticate(USER, "Secret-42"));
		assertEquals(PamAuthenticator.WRONG_PASSWORD, authenticator.authenticate(USER, "wrong"));
		assertEquals(PamAuthenticator.USER_UNKNOWN, authenticator.authenticate("umpamnobody", "Secret-42"));
	}
}
