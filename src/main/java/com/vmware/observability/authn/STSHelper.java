/*
 * Builds SAML tokens from XML and checks them against the Security Token Service, taking endpoint
 * URIs from the LSConnector singleton. getSamlToken creates a token, passing the issuer
 * certificates that getIssuersTrustedCertificates reads from the SSO admin server. validateToken
 * rejects expired tokens locally, then asks the STS to validate the rest. For https URIs, SSL
 * trust comes from lookup-service endpoint data: Base64 certificate strings decoded for the STS,
 * and a keystore loaded by KeyStoreManager for the admin client.
 */
package com.vmware.observability.authn;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Helper class to fetch Saml tokens against the passed token strings
 * and validate them
 *
 */
public class STSHelper {


    /** STS constants */
    private static final String SECURE_HTTPS_SCHEME = "https";

    /** logger*/
    public static Log mLogger = LogFactory.getLog(STSHelper.class);

    /**
     * Creates Saml token from the passed string
     * 
     * @param tokenStrXml  token string
     * @return
     */
    public static SamlToken getSamlToken(String tokenStrXml) {
        SamlToken token = null;
        try {
            // Any failure, including errors while fetching issuer certificates from the admin
            // server, is logged and becomes a null return, so a caller must check for null before
            // passing the token to validateToken.
            token = DefaultTokenFactory.createToken(tokenStrXml, getIssuersTrustedCertificates());
        } catch (Exception e) {
            mLogger.error(e.getMessage(), e);
        }
        return token;
    }

    /**
     * Validates the passed token
     * 
     * @param token
     * @return
     * @throws Exception
     */
    public static boolean validateToken(SamlToken token) throws Exception {

        // The token must be non-null; its subject is read before any other check.
        mLogger.info(String.format(LogMessageConstants.gsValidateTokenUser, token.getSubject().toString()));

        boolean isValid = false;
        // Compares epoch milliseconds: a token expiring at millisecond 5000 is rejected once the
        // clock reads 5001, while at exactly 5000 it still goes to the STS.
        if (token.getExpirationTime().getTime() < Calendar.getInstance().getTime().getTime()) {
            mLogger.error(String.format(LogMessageConstants.gsTokenExpired, token.getExpirationTime()));
            return false;
        }

        // LSConnector builds this URI from its http STS constant, so with it the https branch
        // below is not taken and sslCerts stays null.
        URI stsUri = LSConnector.getInstance().getStsUri();
        URL stsUrl = null;
        try {
            // toURL fails for a URI with no usable protocol handler; that is logged and reported
            // as an invalid token.
            stsUrl = stsUri.toURL();
        } catch (MalformedURLException e) {
            mLogger.error(e.getMessage(), e);
            return false;
        }
        X509Certificate[] sslCerts = null;
        if (SECURE_HTTPS_SCHEME.equalsIgnoreCase(stsUri.getScheme())) {
            // Only an endpoint of the exact STS type id is considered, and its sslTrust strings
            // become the trusted certificates for the connection.
            ServiceRegistration.Endpoint stsEndpoint = LSConnector.getInstance().getSTSEndpoint(Constants.gsStsTypeId);
            sslCerts = getSSLCertificates(stsEndpoint);
        }

        SecurityTokenServiceConfig.ConnectionConfig connConfig =
                new SecurityTokenServiceConfig.ConnectionConfig(stsUrl, sslCerts, "");
        SecurityTokenServiceConfig.HolderOfKeyConfig hok = null;
        final SecurityTokenServiceConfig stsConfig = new SecurityTokenServiceConfig(connConfig, null, null, hok);
        // A new STS client is created on each call; nothing is cached between validations.
        final SecurityTokenService sts = DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
        
        try {
            // The listed SSO client exceptions are logged and mean false; any other exception
            // thrown in this method, for example from LSConnector.getInstance, propagates to the
            // caller.
            isValid = sts.validateToken(token);
        } catch (com.vmware.vim.sso.client.exception.InternalError | ServerCommunicationException
                | ServerSecurityException | RequestExpiredException
                | TimeSynchronizationException | InvalidTokenException | TokenRequestRejectedException
                | CertificateValidationException exception) {
            mLogger.error(exception.getMessage(), exception);
        }
        return isValid;
    }

    /**
     * Fetches all the trusted issuer certificates using VMware SSO Admin SDK.
     * 
     * @return
     * @throws Exception
     */
    private static X509Certificate[] getIssuersTrustedCertificates() throws Exception {

        mLogger.info(LogMessageConstants.gsIssuerTrustedCerts);
        URI serverUri = LSConnector.getInstance().getSsoAdminUri();
        final VmomiClientConfiguration.Version version = VmomiClientConfiguration.Version.Version3_5;
        final VmomiClientConfiguration.Builder configBuilder = new VmomiClientConfiguration.Builder(serverUri, version);
        // For an HTTPS admin URI, configure SSL with the trusted roots keystore.
        if (SECURE_HTTPS_SCHEME.equalsIgnoreCase(serverUri.getScheme())) {
            ServiceRegistration.Endpoint adminEndpoint =
                LSConnector.getInstance().getSTSEndpoint(Constants.gsSsoAdminTypeId);
            // An https admin URI without a registered admin endpoint is an error; the exception
            // propagates to getSamlToken, which logs it and returns null.
            if (adminEndpoint != null) {
                VmomiClientConfiguration.SslConfiguration sslConfig = getSSLConfig(adminEndpoint.sslTrust);
                configBuilder.setSslConfiguration(sslConfig);
            } else {
                throw new Exception(LogMessageConstants.gsAdminServerNotFound);
            }
        }

        final VmomiClientConfiguration config = configBuilder.createConfig();
        final AdminClientFactory clientFactory = VmomiClientFactory.createAdminClientFactory(config);
        // The client is disposed whether or not the certificate fetch succeeds, hence the
        // try/finally below.
        AdminClient adminClient = clientFactory.createAdminClient();

        try {
            final ServerConfigurator serverConfig = adminClient.getServerConfigurator();
            
            final Set<X509Certificate> trustedCertificates = serverConfig.getIssuersCertificates();
            // An empty issuer set gives an empty array.
            final X509Certificate[] certificates =
                trustedCertificates.toArray(new X509Certificate[trustedCertificates.size()]);
            return certificates;
        } finally {
            if (adminClient != null) {
                adminClient.dispose();
            }
        }
    }
    
    
    /**
     * 
     * Fetch Sts server ssl certificate
     * 
     * @param stsEndpoint
     * @return
     */
    private static X509Certificate[] getSSLCertificates(ServiceRegistration.Endpoint stsEndpoint) {

        X509Certificate[] sslCerts = null;
        // A null or empty sslTrust yields null, so the connection config is given null
        // certificates.
        if (stsEndpoint.sslTrust != null && stsEndpoint.sslTrust.length > 0) {
            sslCerts = new X509Certificate[stsEndpoint.sslTrust.length];
            for (int i = 0; i < stsEndpoint.sslTrust.length; i++) {
                // Each entry is decoded separately; one that cannot be parsed leaves null in its
                // slot while the others are still converted.
                sslCerts[i] = getX509CertificateFromString(stsEndpoint.sslTrust[i]);
            }
        }

        return sslCerts;
    }
    
    /**
     * 
     * Convert X509 certificate from string
     * 
     * @param sslTrust
     * 
     * @return
     */
    private static X509Certificate getX509CertificateFromString(String sslTrust) {
        
        X509Certificate sslCert = null;
        // The trust string is Base64-decoded into raw certificate bytes, which a
        // CertificateFactory of type X509 then parses.
        InputStream is = new ByteArrayInputStream(Base64.decodeBase64(sslTrust.getBytes()));
        try {
            CertificateFactory cf = CertificateFactory.getInstance(Constants.gsCertificateType);
            sslCert = (X509Certificate)cf.generateCertificate(is);
         } catch (CertificateException exception) {
            mLogger.error(exception.getMessage(), exception);
         }
        return sslCert;
    }

    /**
     * Fetches SSL trust configuration
     * 
     * @param sslTrust
     * @return
     */
    private static VmomiClientConfiguration.SslConfiguration getSSLConfig(String[] sslTrust) {
        KeyStore keyStore = null;
        try {
            // A load failure is logged and leaves keyStore null, which is then passed on in the
            // SSL configuration.
            keyStore = KeyStoreManager.loadKeyStore(Constants.gsTrustedRootsKeystore);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException
                | IOException exception) {
            mLogger.error(exception.getMessage(), exception);
        }
        final VmomiClientConfiguration.SslConfiguration sslConfig =
                new VmomiClientConfiguration.SslConfiguration(null, keyStore, null);
        return sslConfig;
    }
}
