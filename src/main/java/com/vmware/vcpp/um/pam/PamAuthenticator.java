/*
 * Checks a username and password through a native library, passing a fixed service name, and wraps
 * the integer exit code in a PamResponse. The codes for success, unknown user and wrong password
 * return shared constants, and any other code gets a new instance.
 */
package com.vmware.vcpp.um.pam;

public class PamAuthenticator {

	public static final PamResponse SUCCESS = new PamResponse(0);
	public static final PamResponse USER_UNKNOWN = new PamResponse(10);
	public static final PamResponse WRONG_PASSWORD = new PamResponse(7);

	private static final int EXIT_CODE_SUCCESS = 0;
	private static final int EXIT_CODE_USER_UNKNOWN = 10;
	private static final int EXIT_CODE_WRONG_PASSWORD = 7;

	private static final String PAM_SERVICE_NAME = "vmware-um-pam";

	static {
		// Runs once, when the class is first initialized, so the native method is linked before
		// any authenticate call.
		System.loadLibrary("vmware-um-pam");
	}

	public PamResponse authenticate(String username, String password) {
		final int pamExitCode = authenticate(PAM_SERVICE_NAME, username, password);
		switch(pamExitCode) {
		case EXIT_CODE_SUCCESS:
			return SUCCESS;

		case EXIT_CODE_USER_UNKNOWN:
			return USER_UNKNOWN;

		case EXIT_CODE_WRONG_PASSWORD:
			return WRONG_PASSWORD;

		default:
			// An unlisted code, such as 9, yields a new object each time, so only equals, not ==,
			// will match it.
			return new PamResponse(pamExitCode);
		}
	}

	/**
	 * Native call to authenticate the user
	 */
	private native int authenticate(String serviceName, String username, String password);

	public static final class PamResponse {
		public final int exitCode;

		PamResponse(int exitCode) {
			this.exitCode = exitCode;
		}

		@Override
		public int hashCode() {
			// The exit code itself serves as the hash, which is consistent with equals comparing
			// only that field.
			return exitCode;
		}

		@Override
		public boolean equals(Object other) {
			if(other instanceof PamResponse) {
				return this.exitCode == ((PamResponse)other).exitCode;
			}

			return false;
		}

		@Override
		public String toString() {
			return "PAM exit code: " + exitCode;
		}
	}
}
