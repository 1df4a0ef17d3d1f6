package com.vmware.observability.vapi.session;

import com.vmware.cis.SessionTypes;
import com.vmware.vapi.security.AuthenticationHandler;

import java.util.Calendar;

/**
 * Class to encapsulate client session data
 *
 */
public class Session {
    /**
     * The same 120000 ms applies to both the absolute lifetime and the idle time.
     */
    private static final int miTimeOutMs = 1000 * 120; // 2 minutes
    private final String _sessionId;
    private final AuthenticationHandler.AuthenticationResult _authData;
    private SessionTypes.Info info;

    /**
     * Constructor
     *
     * @param sessionId
     * @param authData
     */
    public Session(String sessionId, AuthenticationHandler.AuthenticationResult authData) {
        this._sessionId = sessionId;
        this._authData = authData;
        Calendar currentTime = Calendar.getInstance();

        info = new SessionTypes.Info();
        // authData and its user must be non-null.
        info.setUser(authData.getUser().toString());
        info.setCreatedTime(currentTime);
        info.setLastAccessedTime(currentTime);
    }

    /**
     * Returns identifier unique to the session
     *
     * @return session identifier
     */
    protected String getSessionId() {
        return _sessionId;
    }

    /**
     * Update the last accessed time to current time
     */
    protected void updateLastAccessTime() {
        this.info.setLastAccessedTime(Calendar.getInstance());
    }

    /**
     * Check session state for validity
     *
     * @return true if valid, false if not
     */
    protected boolean isValid() {
        long now = Calendar.getInstance().getTimeInMillis();
        long absoluteTimeout = info.getCreatedTime().getTimeInMillis() + miTimeOutMs;
        long idleTimeout = info.getLastAccessedTime().getTimeInMillis() + miTimeOutMs;

        // A session is invalid once either deadline has passed, so access never extends it beyond
        // 2 minutes after creation. Example: created at 0 ms and accessed at 110000; at 121000 the
        // absolute deadline of 120000 has passed, so it is invalid. Exactly at a deadline it is
        // still valid.
        return absoluteTimeout < now || idleTimeout < now ? false : true;
    }

    /**
     * @return info
     */
    public SessionTypes.Info getInfo() {
        return this.info;
    }

    /**
     * @return authentication data of the session
     */
    public AuthenticationHandler.AuthenticationResult getAuthnData() {
        return _authData;
    }
}
