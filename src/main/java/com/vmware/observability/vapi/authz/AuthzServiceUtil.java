/*
 * Builds and caches one authorization service client and keeps its session logged in with a
 * solution-user SAML token. getAuthzClient connects lazily once: it creates a provider client for
 * the endpoint from ServiceUtil, derives the authorization client from it and initializes it. The
 * provider client calls back into the authentication strategy when it needs a login; retryLogin
 * then acquires a holder-of-key token with the machine key and logs in under a lock, recording
 * success in a shared flag. close shuts everything down and clears the cached state, so a later
 * getAuthzClient reconnects from scratch.
 */
package com.vmware.observability.vapi.authz;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.observability.vapi.MessageConstants;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.QueryAuthenticationManager;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vim.query.client.provider.impl.ProviderClientFactoryImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.security.cert.X509Certificate;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthzServiceUtil {
    /**
     * Held by both retryLogin and close, so a login and a close never run at the same time.
     */
    private ReentrantLock moAuthzSessionLock = new ReentrantLock();
    private ProviderClient moProviderClient;
    private volatile AuthorizationServiceClient moAuthzClient;

    /**
     * True only between a successful login and the next login request, failed login or close.
     */
    private volatile boolean mbAuthzClientSessionEstablished = false;
    private static Log mLogger = LogFactory.getLog(AuthzServiceUtil.class);


    private ClientFactory.Configuration createClientConfiguration(){
        ClientFactory.Configuration configuration = new ClientFactory.Configuration() {

            @Override
            public Class<?> getVersion() {
                return null;
            }

            @Override
            public HttpClientConfiguration getClientConfig() {
                HttpClientConfiguration clientConfig;

                try {
                    clientConfig = HttpClientConfiguration.Factory.newInstance();
                    // 120 * 1000 = 120000 ms, a two-minute HTTP timeout.
                    clientConfig.getHttpConfiguration().setTimeoutMs(120 * 1000);
                    clientConfig.getHttpConfiguration().setInitializeSsl(false);
                    return clientConfig;

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public com.vmware.vim.query.client.AuthenticationStrategy
                getAuthenticationStrategy() {
                com.vmware.vim.query.client.AuthenticationStrategy strategy =
                    new com.vmware.vim.query.client.AuthenticationStrategy() {

                    @Override
                    public int getMaxLoginAttempts() {
                        return 5;
                    }

                    @Override
                    public void login(Client client) {
                        // Clearing the flag first marks the current session invalid; retryLogin
                        // then skips the login only if another thread re-established the session
                        // before this one got the lock.
                        mbAuthzClientSessionEstablished = false;
                        retryLogin(client);
                    }

                };
                return strategy;
            }
        };
        return configuration;
    }

    private SamlToken getSamlTokenForSolution()
        throws Exception {
        // The key and the first certificate of the machine store form the holder-of-key identity
        // used to request the token.
        ServiceRegistration.Endpoint[] stsEps = ServiceUtil.getSsoAndStsEndPoint();
        X509Certificate[] chain = ServiceUtil.getCertsFromStore("machine");
        SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig =
            new SecurityTokenServiceConfig.HolderOfKeyConfig(ServiceUtil.getPrivateKey("machine"), chain[0],
                    null);
        SecurityTokenService tokenService = ServiceUtil.getSecurityTokenService(stsEps[0], stsEps[1],
                hokConfig);
        // Requests a token with lifetime 24 * 3600 = 86400 and a delegation spec with the flag set
        // and no named delegate.
        TokenSpec.Builder builder = new TokenSpec.Builder(24 * 3600L);
        TokenSpec.DelegationSpec delegationSpec = new TokenSpec.DelegationSpec(true, null);
        TokenSpec.Builder tokenSpec = builder.delegationSpec(delegationSpec);
        TokenSpec tokenSpecCreated = tokenSpec.createTokenSpec();
        return (tokenService.acquireTokenByCertificate(tokenSpecCreated));
    }

    private AuthorizationServiceClient connect()
        throws Exception {

        AuthorizationServiceClient localAuthzClient = null;

        try {
            mLogger.info("Creating AuthzClient");

            ServiceRegistration.Endpoint lsep = ServiceUtil.getISEndpoint();
            ClientFactory.Configuration authzclientCfg = createClientConfiguration();
            // Kept in the field so close can later log out and close it, and so the catch below
            // can release it when creating or initializing the authorization client fails.
            this.moProviderClient =
                new ProviderClientFactoryImpl().createClient(lsep.getUrl(), authzclientCfg);
            localAuthzClient = this.moProviderClient.newAuthorizationServiceClient(false);
            localAuthzClient.init();

            mLogger.info("Created AuthzClient successfully");
            return localAuthzClient;
        } catch (Exception e) {
            mLogger.error(MessageConstants.gsErrCreateAuthzClient, e);

            if (this.moProviderClient != null) {
                try {
                    this.moProviderClient.close();
                } catch (Exception closeEx) {
                    mLogger.warn("Closing provider client after failed connect failed", closeEx);
                }
                this.moProviderClient = null;
            }

            // The exception is rethrown after cleanup, leaving moAuthzClient unset so the next
            // getAuthzClient tries a fresh connect.
            throw e;
        }
    }

    private void retryLogin(Client providerClient) {
        assert providerClient != null;

        try {
            moAuthzSessionLock.lock();

            // Example: threads A and B both clear the flag and call in; A takes the lock, logs in
            // and sets the flag, so B, once it gets the lock, finds it true and returns without
            // requesting another token.
            if (mbAuthzClientSessionEstablished) {
                // Some other thread already authenticated
                // Lets reuse the authenticated session
                mLogger.info("Some other thread already established Authz session. so reuse");
                return;
            }

            QueryAuthenticationManager queryAuthenticationManager =
                providerClient.getAuthenticationManager();
            mLogger.info("AuthzClient session not authenticated, performing loginBySamlToken");

            SamlToken solutionUserToken = getSamlTokenForSolution();
            queryAuthenticationManager.loginBySamlToken(solutionUserToken,
                    ServiceUtil.getPrivateKey("machine"));
            mbAuthzClientSessionEstablished = true;

            mLogger.info("AuthzClient session authenticated successfully");
        } catch (Exception ex) {
            // Exceptions are only logged, never rethrown, so the strategy's caller sees a normal
            // return and the next login request starts a fresh attempt.
            mbAuthzClientSessionEstablished = false;
            mLogger.error("AuthzClient session authentication failed with ", ex);

            // Mark session invalid. The new thread should retry to establish the session
        } finally {
            moAuthzSessionLock.unlock();
        }

    }


    public AuthorizationServiceClient getAuthzClient()
        throws Exception {
        AuthorizationServiceClient localAuthzClient = this.moAuthzClient;

        // Double-check idiom for lazy initialization of instance field.
        if (localAuthzClient == null) {
            // Rechecking under the monitor makes concurrent first callers share one connect; the
            // volatile field publishes the initialized client to other threads.
            synchronized (this) {
                localAuthzClient = this.moAuthzClient;
                if (localAuthzClient == null) {
                    this.moAuthzClient = localAuthzClient = connect();
                }
            }
        }


        return this.moAuthzClient;
    }


    public void close() {
        try {
            moAuthzSessionLock.lock();

            if (moAuthzClient != null) {
                this.moAuthzClient.shutDown();
            }
            if (this.moProviderClient != null) {
                this.moProviderClient.getAuthenticationManager().logout();
                this.moProviderClient.close();
                mLogger.info("Closed AuthzClient successfully");
            }

        } catch (Exception ex) {
            // A failure skips the remaining steps, but the finally block still clears all cached
            // state and the flag, so the next getAuthzClient builds a new connection.
            mLogger.warn(MessageConstants.gsErrLogoutAuthz);

            // A failed logout only leaves the session alive for some more time.
        } finally {
            this.moAuthzClient = null;
            this.moProviderClient = null;
            mbAuthzClientSessionEstablished = false;
            moAuthzSessionLock.unlock();
        }
    }
}
