/*
 * Holds the log and exception message texts for the authentication code; those containing %s are
 * String.format templates filled by the callers, and the others are logged or thrown as they are.
 */
package com.vmware.observability.authn;

/**
 * Log and error messages used across the authentication library
 */
public class LogMessageConstants {

    public static String gsValidateTokenUser =  "Validating token for user %s";
    
    public static String gsTokenExpired =  "Token is expired with expiry date: %s";
    
    /**
     * Also the message of the exception thrown when an https admin URI has no registered SSO admin
     * endpoint.
     */
    public static String gsAdminServerNotFound =  "Admin service not found";
    
    public static String gsIssuerTrustedCerts =  "Get issuer trusted certificates";
    
    public static String gsFailGetSsoEndpoints =  "Unable to get Sso Endpoints";
    
    public static String gsAcquireHokToken =  "Aquiring HOK token from SSO";
    
    public static String gsHokTokenSuccess =  "Successfully got HOK token from SSO for user %s";
    
    public static String gsHokTokenFailed =  "Failed to get HOK token from SSO for user %s";
    
    public static String gsStsSsoUrlLookup = "Looking up STS and SSO admin URIs";
    
    /**
     * Used by LSConnector both with an SSOServiceEndpoints.toString result and with
     * Arrays.toString of raw endpoints.
     */
    public static String gsSsoEndpointsFound = "Found SSO endpoints: %s";
    
    public static String gsSsoEndpointsNotFound = "Unable to find SSO service endpoints.";
    
    public static String gsEnpointsType = "finding endpoints for service type: %s";
    
    public static String gsNoServiceEndpoints = "No service endpoints found in LS lookup for %s";
        
    public static String gsGetEndpoint = "Get service endpoint type : %s";

    /**
     * Message of the RuntimeException thrown when the lookup-service client cannot be built from
     * the URI.
     */
    public static String gsInvalidLSUri = "Invalid lookup service URI";
    
    /**
     * Filled by SSOServiceEndpoints.toString with the admin URI first, then the STS URI.
     */
    public static String gsSsoEndpointsString = "{'adminUri': '%s', 'stsUri': '%s'}";
    
    public static String gsKeystoreLoadSucess = "Successfully loaded %s keystore.";
    
    public static String gsGetCertsFromStore = "Getting certs from store: %s";
    
    /**
     * Receives the entry's Class object, so the placeholder prints its class rather than an alias.
     */
    public static String gsEntryNeitherTrustedCertNorKey = "Entry %s is neither TrustedCertificate not PrivateKey.";
    
    public static String gsCertRetrieved ="Retrieved certificate %s from store";
    
    public static String gsTokenValidationFailed ="Token validation failed for subject: %s";
    
    public static String gsTokenRetrieved ="Retrieved valid token for the subject: %s";
    
    /**
     * Takes the consumer name first, then the topics string read from the database.
     */
    public static String gsUserTopics =  "User %s subscribed to the topics: %s";
    
    public static String gsErrorResultSetNoData = "Resultset doesn't contain data for the requested query";
    
    public static String gsErrorEmptyPayload = "Authentication failed as plugin received empty payload.";
    
    public static String gsErrorUsernameEmptyPayload = "Authorization failed - username missing in payload";
    
    public static String gsErrorInvalidTokenPayload = "Authentication failed as Payload contains Invalid token key.";
    
    public static String gsAuthPluginNotConfigured = "No authentication plugin configured.";
}
