/*
 * Loads named certificate stores through the VKS2 keystore type and collects the X509 certificates
 * they hold. getCertsFromStore loads the store via loadKeyStore and walks every alias. It takes
 * the certificate from trusted-certificate entries and from private-key entries, skipping other
 * entry kinds. The no-argument overload reads TRUSTED_ROOTS.
 */
package com.vmware.observability.authn;

import com.vmware.provider.VecsLoadStoreParameter;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Loading keystores and fetching certificates from the store
 *
 */
public class KeyStoreManager {

    /** Logger */
    private static final Log mLogger = LogFactory.getLog(KeyStoreManager.class);

    /**
     * Loads a key store using VKS provider.
     */
    public static KeyStore loadKeyStore(String keystoreFilename) throws KeyStoreException,
    NoSuchAlgorithmException,
    CertificateException,
    IOException {
        // KeyStore.getInstance throws KeyStoreException if no installed provider supplies the VKS2
        // type; the store is then filled from the named store through VecsLoadStoreParameter.
        KeyStore result = KeyStore.getInstance(Constants.gsVKSKeystoreType);
        result.load(new VecsLoadStoreParameter(keystoreFilename));
        mLogger.debug(String.format(LogMessageConstants.gsKeystoreLoadSucess, keystoreFilename));
        return result;
    }

    /**
     * Gets all X509 certificates from keystore.
     * 
     * Uses TRUSTED_ROOTS keystore internally.
     *
     */
    public static X509Certificate[] getCertsFromStore() throws Exception {
        return getCertsFromStore(Constants.gsTrustedRootsKeystore);
    }



    /**
     * Gets all X509 certificates from the specified keystore.
     */
    public static X509Certificate[] getCertsFromStore(String keystoreName) throws Exception {
        mLogger.debug(String.format(LogMessageConstants.gsGetCertsFromStore, keystoreName));

        List<X509Certificate> certs = new ArrayList<X509Certificate>();

        KeyStore keyStore = KeyStoreManager.loadKeyStore(keystoreName);
        ProtectionParameter keystorePassword;
        // TRUSTED_ROOTS entries are read with a null protection parameter, every other store with
        // a PasswordProtection object.
        if (Constants.gsTrustedRootsKeystore.equals(keystoreName)) {
            keystorePassword = null;
        } else {
            keystorePassword = new PasswordProtection("".toCharArray());
        }

        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            Entry entry = keyStore.getEntry(alias, keystorePassword);
            X509Certificate cert;
            if (entry instanceof TrustedCertificateEntry) {
                cert = (X509Certificate)((TrustedCertificateEntry)entry).getTrustedCertificate();
            } else if (entry instanceof PrivateKeyEntry) {
                // For a private-key entry, getCertificate returns the first certificate of the
                // key's chain.
                cert = (X509Certificate)((PrivateKeyEntry)entry).getCertificate();
            } else {
                // Other entry kinds, such as secret keys, are logged and skipped rather than
                // failing the whole read.
                mLogger.warn(String.format(LogMessageConstants.gsEntryNeitherTrustedCertNorKey, entry.getClass()));
                continue;
            }
            // ArrayList.add returns true, so each collected alias is logged; the same certificate
            // under two aliases is kept twice.
            if (certs.add(cert)) {
                mLogger.debug(String.format(LogMessageConstants.gsCertRetrieved, alias));
            }
        }

        // A store with no usable entries yields an empty array, not null; a non-X509 certificate
        // would fail the casts above with ClassCastException.
        return certs.toArray(new X509Certificate[certs.size()]);
    }
}
