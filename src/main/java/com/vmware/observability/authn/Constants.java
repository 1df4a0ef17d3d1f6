package com.vmware.observability.authn;

/**
 * 
 * Global constants used across the authentication library
 *
 */
public class Constants {

    /** Stellar Status Enable*/
    public static final int giStatusEnable = 1;
    
    /** Certificate Type*/
    public static final String gsCertificateType = "X509";
    
    /** Localhost URI*/
    public static final String gsLocalHost = "localhost";
    
    /** Truststore Keystore */
    public static final String gsTrustedRootsKeystore = "TRUSTED_ROOTS";
    
    /** Service Registration*/
    public static final String gsServiceRegistration = "ServiceRegistration";
    
    /** VKS Keystore Type */
    public static final String gsVKSKeystoreType = "VKS2";
    
    /** Token */
    public static final String gsToken = "token";

    /** Format for username*/
    public static final String gsUserAtDomain = "%s@%s"; 
    
    /** SSO Admin type id*/
    public static final String gsSsoAdminTypeId = "com.vmware.cis.cs.identity.admin";
    
    /** Sts type id*/
    public static final String gsStsTypeId = "com.vmware.cis.cs.identity.sso";
    
    /** Query to fetch subscribed topics of a user*/
    public static final String gsTopicsQuery =  "SELECT topics FROM consumers WHERE name = ? and status = ?";
    
    /** Vpxd extension name*/
    public static final String gsVpxdExtn = "vpxd-extension";    

}
