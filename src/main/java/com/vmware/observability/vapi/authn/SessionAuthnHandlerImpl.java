/*
 * Authenticates vAPI calls that carry a session-id security context by looking the id up in the
 * session manager. authenticate parses the context, asks the injected provider for the matching
 * session (which also refreshes its last access time), and completes the async handle with that
 * session's stored authentication data, or with an error when no session matches.
 * setSessionProvider must run before any call, and the provider must be a SessionManagerImpl
 * because authenticate casts it.
 */
package com.vmware.observability.vapi.authn;

import com.vmware.cis.SessionProvider;
import com.vmware.observability.vapi.session.Session;
import com.vmware.observability.vapi.session.SessionManagerImpl;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.AuthenticationHandler;
import com.vmware.vapi.security.SessionSecurityContext;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/*
 * This class implements AuthenticationHandler and provides the framework for the custom authentication of the user by retrieving
 * and validating the session data.
 */
public class SessionAuthnHandlerImpl implements AuthenticationHandler {
    private static final Log logger = LogFactory.getLog(SessionAuthnHandlerImpl.class);

    private SessionProvider sessionProvider;

    /**
     * @see com.vmware.vapi.security.AuthenticationHandler#authenticate(com.vmware.vapi.core.ExecutionContext.SecurityContext, com.vmware.vapi.core.AsyncHandle)
     */
    public void authenticate(ExecutionContext.SecurityContext ctx, 
            AsyncHandle<AuthenticationResult> asyncHandle) {
        try {
            
           
        	// Any RuntimeException from parsing the context, from the cast of the provider or from
        	// the lookup is caught below and reported through the handle, so authenticate never
        	// throws one to its caller.
        	SessionSecurityContext sessCtx = SecurityContextFactory
                    .parseSessionSecurityContext(ctx);
            // Get the session id and check the session provider
            String sessionStr = new String(sessCtx.getSessionId());

          
            // Get the current session and update its last access time.
            Session session = ((SessionManagerImpl)sessionProvider).getSessionAndUpdateAccess(sessionStr);



            if (session != null) {
                logger.info("Found valid session");
                asyncHandle.setResult(session.getAuthnData());
            } else {
                String errMsg = "No session found"; 
                logger.error(errMsg);
                asyncHandle.setError(new RuntimeException(errMsg));
            }
        } catch (RuntimeException e) {
            asyncHandle.setError(e);
        }
    }

    /**
     * @see com.vmware.vapi.security.AuthenticationHandler#supportedAuthenticationSchemes()
     */
    public List<String> supportedAuthenticationSchemes() {
        return Collections.singletonList("com.vmware.vapi.std.security.session_id");
    }

    @Required
    public void setSessionProvider(
            final SessionProvider sessionProvider) {
        // The assertion, checked only when assertions are enabled, rejects a second injection of
        // the provider.
        assert this.sessionProvider == null;
        this.sessionProvider = sessionProvider;
    }

}
