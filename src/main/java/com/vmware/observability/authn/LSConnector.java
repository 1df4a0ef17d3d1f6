package com.vmware.observability.authn;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.lookup.client.LookupUtil;
import com.vmware.vim.vmomi.client.Client;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Helper class for Lookup Service connector by performing lookups
 * Singleton class
 * 
 *
 */
public class LSConnector {
    
    /** Lookup Service Url*/
    private URI moLsUrl;
    
    /** Keystore*/
    private KeyStore moKeyStore;
    
    /** SSO Service Endpoints*/
    private ServiceRegistration.Endpoint[] moSSOServiceEndpoints;
    
    /** SSO endpoints*/
    private volatile SSOServiceEndpoints moSsoEndpoints;
          
    /** LS Connector*/
    private static volatile LSConnector _instance = null;
    
    /** sts url*/
    private URI _stsUri = URI.create(STS_SDK_URI);
        
    /** admin url*/
    private URI _ssoAdminUri = URI.create(SSO_ADMIN_SDK_URI);
    
    /** SDK for STS*/
    private static final String STS_SDK_URI = "http://localhost:1080/sts/system-STSService";
    
    /** SDK for SSO Admin*/
    private static final String SSO_ADMIN_SDK_URI = "http://localhost:1080/sso-adminserver/system-sdk";
    
    /** logger*/
    public static Log mLogger = LogFactory.getLog(LSConnector.class);
    
    
    /**
     * Get singleton instance Object
     * 
     * @return
     * @throws Exception
     */
    public static synchronized LSConnector getInstance() throws Exception {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (_instance == null)
            _instance = new LSConnector();
        return _instance;
    }
    
    /**
     * Constructor
     */
    private LSConnector() throws Exception {
    }

    /**
     * Fetch STS Uri
     * 
     * @return
     */
    public URI getStsUri() {
        // Returns the local STS address set when the field is initialised, not a looked-up
        // endpoint. Its scheme is http, so STSHelper skips its SSL certificate step for it.
        return _stsUri;
    }

    /**
     * Fetch SSO Admin URI
     * 
     * @return
     */
    public URI getSsoAdminUri() {
        // Also a fixed local http address. STSHelper therefore builds the admin client without an
        // SSL configuration.
        return _ssoAdminUri;
    }
    
    /**
     * Lookup SSO endpoints
     */
    private void lookupSSOEndpoints() {
        mLogger.info(LogMessageConstants.gsStsSsoUrlLookup);
        // Cleared first. It stays null when no complete STS/admin pair is found, so the next
        // getSSOEndpoints call tries the lookup again.
        moSsoEndpoints = null;
        SSOServiceEndpoints ssoEndpoints = filterSsoEndpoints(moSSOServiceEndpoints);
        
        if (ssoEndpoints != null) {
            mLogger.debug(String.format(LogMessageConstants.gsSsoEndpointsFound, ssoEndpoints.toString()));
            moSsoEndpoints = ssoEndpoints;
            return;
        } else if (moSsoEndpoints == null) {
            mLogger.error(LogMessageConstants.gsSsoEndpointsNotFound);
        }        
    }
    
    /**
     * 
     * Find endpoints for a given service type
     * 
     * @param serviceType Service Type
     * @return Arrays of Endpoints
     */
    private ServiceRegistration.Endpoint[] findEndpoints(ServiceRegistration.ServiceType serviceType) {

        mLogger.debug(String.format(LogMessageConstants.gsEnpointsType, serviceType.toString()));
        // With no filter for the type, no lookup is made and null is returned.
        ServiceRegistration.Filter filter = LookupUtil.typeFilter(serviceType);
        if (filter == null) {
            return null;
        }

        // Each call builds a new Lookup Service client. Only the first registration with non-null
        // endpoints is used; later ones are ignored.
        ServiceRegistration.Info[] results = getLookupService().list(filter);
        for (final ServiceRegistration.Info service : results) {
            final ServiceRegistration.Endpoint[] serviceEndPoints = service.getServiceEndpoints();
            if (serviceEndPoints != null) {
                mLogger.debug(String.format(LogMessageConstants.gsSsoEndpointsFound, Arrays.toString(serviceEndPoints)));
                return serviceEndPoints;
            } else {
                mLogger.info(String.format(LogMessageConstants.gsNoServiceEndpoints, service.getServiceId()));
            }
        }

        // Null when no registration has endpoints, including when the list is empty.
        return null;
    }

    /**
     * Gets the STS endpoint.
     *
     * @param serviceType
     *      Identifies which service(STS or ADMIN) you are interested in.
     * @return
     */
    protected ServiceRegistration.Endpoint getSTSEndpoint(String serviceType) {
        // Returns the first endpoint that has a URL and whose type equals serviceType exactly, or
        // null if there is none, including when moSSOServiceEndpoints has not been set.
        ServiceRegistration.Endpoint result = null;
        if (moSSOServiceEndpoints == null) {
            return result;
        }
        for (ServiceRegistration.Endpoint endpoint : moSSOServiceEndpoints) {
            ServiceRegistration.EndpointType endpointType = endpoint.getEndpointType();
            if (endpointType != null && endpoint.getUrl() != null && serviceType.equals(endpointType.getType())) {
                result = endpoint;
                break;
            }
        }

        return result;
    }

    /**
     * Retrieve the STSService, and SSO Admin endpoints from an array of service endpoints.
     *
     * @param serviceEndpoints
     *      The array of service endpoints to filter.
     * @return
     */
    private static SSOServiceEndpoints filterSsoEndpoints(ServiceRegistration.Endpoint[] serviceEndpoints) {
        // Needs both an STS endpoint and an admin endpoint that have URLs. Endpoints without a
        // type or URL are ignored. If a type appears more than once, the last one wins.
        URI ssoAdminUri = null;
        URI stsUri = null;
        for (ServiceRegistration.Endpoint endpoint : serviceEndpoints) {
            ServiceRegistration.EndpointType endpointType = endpoint.getEndpointType();
            if (endpointType != null && endpoint.getUrl() != null) {
                if (Constants.gsStsTypeId.equals(endpointType.getType())) {
                    stsUri = endpoint.getUrl();
                }
                else if (Constants.gsSsoAdminTypeId.equals(endpointType.getType())) {
                    ssoAdminUri = endpoint.getUrl();
                }
            }
        }

        // Finding only half of the pair counts as not found.
        if (stsUri == null || ssoAdminUri == null) {
            return null;
        }
        
        // The admin URI is passed first, then the STS URI.
        return new SSOServiceEndpoints(ssoAdminUri, stsUri);
    }
    
    /**
     * Fetches SSO endpoints
     * 
     * @return
     */
    private SSOServiceEndpoints getSSOEndpoints() {
        // Double-checked lookup. The volatile field lets the unlocked read see a fully built
        // value, and the lock stops concurrent callers from looking up twice.
        if (moSsoEndpoints == null) {
            synchronized (this) {
                if (moSsoEndpoints == null) {
                    lookupSSOEndpoints();
                }
            }
        }
        return moSsoEndpoints;
    }
    
    /**
     * Get LS Lookup service proxy
     * 
     * @return
     */
    private ServiceRegistration getLookupService() {
        Client _vmomi;
        try {
            // A URISyntaxException is rethrown as a RuntimeException carrying gsInvalidLSUri.
            // Other failures propagate as thrown.
            _vmomi = LookupUtil.createVmomiClient(moLsUrl, moKeyStore, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(LogMessageConstants.gsInvalidLSUri, e);
        }
        final ServiceRegistration lookupServiceReg =
            LookupUtil.createStub(_vmomi, ServiceRegistration.class, Constants.gsServiceRegistration);
        return lookupServiceReg;
    }
    
    
    /**
     * SSO Endpoints Class
     *
     */
    private static class SSOServiceEndpoints {
        final URI adminUri;
        final URI stsUri;

        /**
         * The first parameter is stored as adminUri.
         */
        SSOServiceEndpoints(URI vecsEndpoint, URI stsUri) {
            adminUri = vecsEndpoint;
            this.stsUri = stsUri;
        }

        @Override
        public String toString() {
            return String.format(LogMessageConstants.gsSsoEndpointsString, adminUri, stsUri);
        }
    }


}
