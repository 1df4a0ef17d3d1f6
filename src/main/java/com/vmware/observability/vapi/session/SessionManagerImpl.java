/*
 * Keeps vAPI login sessions in memory. create checks the caller's SAML token and stores a new
 * Session under a random UUID; get and getSessionAndUpdateAccess look one up and refresh its
 * access time while it is still valid; delete drops the caller's session. A single-thread
 * scheduler started by init removes expired sessions every 120 seconds until destroy stops it. All
 * of these share the concurrent _sessions map.
 */
package com.vmware.observability.vapi.session;

import com.vmware.cis.SessionProvider;
import com.vmware.cis.SessionTypes;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.observability.vapi.authn.PrincipalIdImpl;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.cis.authn.SamlAuthenticationData;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.PrincipalId;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.client.SamlToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session manager
 *
 */
public class SessionManagerImpl implements SessionProvider {

    // sessions map keyed by session id
    public final Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();

    protected static final Log _log = LogFactory.getLog(SessionManagerImpl.class);

    private ScheduledExecutorService _cleanerExecutor;

    /**
     * Formats one principal as name@domain, so name "user" in domain "local" gives "user@local".
     */
    private static String getPrincipalIdStr(PrincipalId principalId) {
        return principalId.getName() + "@" + principalId.getDomain(); 
    }

    /**
     * Joins principals with a space after each. Two groups give "a@d b@d " with a trailing space,
     * and an empty list gives an empty string.
     */
    private static String getPrincipalIdStr(Iterable<PrincipalId> principalIds) {
        StringBuilder ret = new StringBuilder();
        for (PrincipalId principalId : principalIds) {
            ret.append(getPrincipalIdStr(principalId));  
            ret.append(" ");
        }
        return ret.toString();
    }

    public void create(AsyncContext<char[]> ctx) {
        // The cap of 100 counts every stored session, including expired ones the cleaner has not
        // removed yet. A full map therefore frees up only as sessions are deleted or cleaned.
        if (_sessions.size() >= 100) {
            ctx.setError(new RuntimeException("Max Session Limit is reached."));
            return;
        }
        ExecutionContext.SecurityContext secCtx = getSecurityContext(ctx);

        AuthenticationHandler.AuthenticationResult authRes = null;
        SamlToken samlToken = null;
        // A missing security context or an unsupported scheme throws directly, whereas the session
        // cap and a missing token report through ctx.setError.
        if (secCtx == null) {
            String msg = "Login attempt without credentials. Returning error.";
            _log.error(msg);
            throw new RuntimeException(msg);
        }

        Object scheme = secCtx.getProperty("authn_scheme_id");
        // Only the SAML holder-of-key and bearer schemes are accepted; any other scheme id,
        // including null, is rejected.
        if (!"com.vmware.vapi.std.security.saml_hok_token".equals(scheme)
                && !"com.vmware.vapi.std.security.saml_bearer_token".equals(scheme)) {
            String msg = String
                    .format("Login attempt with unsupported scheme %s. Bearer and HoK tokens are now supported. Returning error.",
                            scheme);
            _log.error(msg);
            throw new RuntimeException(msg);
        }

        // Retrieve abstracted SAML identity information from security context
        SamlAuthenticationData samlAuthData = SecurityContextFactory.parseSamlSecurityContext(secCtx);
        samlToken = samlAuthData.getSamlToken();
        if (samlToken == null) {
          ctx.setError(new RuntimeException(MessageConstants.gsErrInvalidUserCreds));
          return;
        }

        final com.vmware.vim.sso.PrincipalId principalId = samlToken.getSubject();
        final List<com.vmware.vim.sso.PrincipalId> ssoPrincipalGroups = samlToken .getGroupList();

        // The result captures the token's subject and groups and converts them to vAPI principals
        // on each call to getUser or getGroups.
        authRes = new AuthenticationHandler.AuthenticationResult() {
        @Override
        public com.vmware.vapi.security.PrincipalId getUser() {
            return new PrincipalIdImpl(principalId); 
        }

        @Override
        public List<com.vmware.vapi.security.PrincipalId> getGroups() {
            List<com.vmware.vapi.security.PrincipalId> vapiPrincipalGroups 
                    = new ArrayList<com.vmware.vapi.security.PrincipalId>();

            // Convert the ssoPrincipalGroups to VAPI principal groups 
            for (com.vmware.vim.sso.PrincipalId ssoPrincipal : ssoPrincipalGroups) {
                vapiPrincipalGroups.add(new PrincipalIdImpl(ssoPrincipal));
            }
            return vapiPrincipalGroups;
        }
        };

        // Generate session
        String sessionId = UUID.randomUUID().toString();
        // The session records the user name and sets its creation and last access times to now.
        // The id goes back to the caller as a character array.
        _sessions.put(sessionId, new Session(sessionId, authRes));

        _log.info(String.format("Created session; user: %s, groups: %s",
                getPrincipalIdStr(authRes.getUser()), getPrincipalIdStr(authRes.getGroups()))); 
        ctx.setResult(sessionId.toCharArray());
    }

    /**
     * Deletes the session of the caller, if any.
     */
    public void delete(AsyncContext<Void> ctx) {
        ExecutionContext.SecurityContext secCtx = getSecurityContext(ctx);
        SessionSecurityContext sessCtx = SecurityContextFactory.parseSessionSecurityContext(secCtx);

        // Without a session context nothing is removed, and the call still reports success with a
        // null result. An unknown id is likewise ignored.
        if (sessCtx != null) {
            String sessionId = new String(sessCtx.getSessionId());
            _log.info("Deleting session");
            _sessions.remove(sessionId);
        }

        ctx.setResult(null);
    }

    /**
     * Returns the info of the caller's session and updates its last access time.
     */
    public void get(AsyncContext<SessionTypes.Info> ctx) {
        ExecutionContext.SecurityContext secCtx = getSecurityContext(ctx);
        SessionSecurityContext sessCtx = SecurityContextFactory.parseSessionSecurityContext(secCtx);

        // String.valueOf on the char array rebuilds the same id string that create stored.
        Session session = sessCtx == null ? null : _sessions.get(String.valueOf(sessCtx.getSessionId()));
        if (session == null) {
          _log.debug("Session not found in session store");
        } else if(session.isValid()) {
          // update the session last access time only
          session.updateLastAccessTime();
          ctx.setResult(session.getInfo());
          return;
        } 
        // Reached both when no session exists and when it has expired. An expired session is left
        // in the map for the cleaner to remove.
        ctx.setError(new RuntimeException("Session not found in session store"));
    }

    /**
     * This method returns session from session store if its valid otherwise null.
     * 
     * @param sessionId
     * @return session
     */
    public Session getSessionAndUpdateAccess(String sessionId) {
        // A session stops being valid 120 seconds after creation or after its last access,
        // whichever comes first. Refreshing access here therefore never extends a session past 120
        // seconds from its creation.
        Session session = _sessions.get(sessionId);
        if (session == null) {
          _log.debug("Session not found in session store");
        } else if(session.isValid()) {
          session.updateLastAccessTime();
          return session;
        } 
        return null;
    }

  private static ExecutionContext.SecurityContext getSecurityContext(AsyncContext<?> ctx) {
    InvocationContext invCtx = ctx.getInvocationContext();
    ExecutionContext exeCtx = invCtx.getExecutionContext();
    return exeCtx.retrieveSecurityContext();
  }

  /**
   * Clean invalid sessions
   *
   */
  public int cleanObsoleteSessions() {
        int count = 0;
        // Removing entries while iterating the values of the ConcurrentHashMap is allowed, because
        // its iterator does not throw on concurrent change.
        for (Session session : _sessions.values()) {
          // Thread.interrupted clears the flag and lets shutdownNow from destroy stop a pass
          // midway, returning the partial count.
          if (Thread.interrupted()) {
            _log.warn("Thread was interrupted, returning...");
            return count;
          }

          if (session != null && !session.isValid())  {
            _sessions.remove(session.getSessionId());
            count++;
          }
        }
        return count;
  }

  @PostConstruct
  public void init() {
        ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
        _cleanerExecutor = ses;
        // An initial delay of 0 runs the first cleanup right away; later runs start every 120
        // seconds.
        ses.scheduleAtFixedRate(new ExpiredSessionsCleaner(), 0, 120, TimeUnit.SECONDS);
  }

  @PreDestroy
  private void destroy() {
        if (_cleanerExecutor != null) {
          _cleanerExecutor.shutdownNow();
        }
  }

  /**
   * Catches every exception so one failing pass does not cancel the schedule, since a periodic
   * task that throws gets no further runs.
   */
  private class ExpiredSessionsCleaner implements Runnable {
    @Override
    public void run() {
      try {
        int count = cleanObsoleteSessions();
        _log.debug("Number of sessions cleaned : " + count);
      } catch(Exception e) {
       _log.error("Unable to invalidate sessions." + e.getMessage());
      } 
    }
  }
}
