/*
 * Supplies the STS signing certificate chain for signature checks by asking the SSO admin service
 * for its issuers' certificates. Every read triggers a fresh fetch. If the fetch fails, the last
 * good chain is kept, and that chain starts as an empty array.
 */
package com.vmware.observability.vapi.service.setup;

import com.vmware.observability.vapi.authz.ServiceUtil;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.admin.client.AdminClient;

import java.net.URI;
import java.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link StsTrustChain} that obtains the STS trust certificate chain
 * from the SSO admin service.
 *
 */
public class AdminStsTrustChain implements StsTrustChain {
    /**
     * Volatile so a chain swapped in by a refetch is seen by readers on other threads without
     * locking.
     */
    private volatile X509Certificate[] _currentCertChain = new X509Certificate[0];
    private static Log moLogger = LogFactory.getLog(AdminStsTrustChain.class);

    @Override
    public X509Certificate[] getStsTrustChain() {
        refetchStsCertChain();
        return _currentCertChain;
    }

    /**
     * Synchronized so concurrent refetches do not overlap. The first endpoint from the lookup
     * supplies the SSO URI.
     */
    public synchronized void refetchStsCertChain() {
        X509Certificate[] stsCert = null;
        AdminClient adminClient = null;
        try {
            ServiceRegistration.Endpoint[] eps = ServiceUtil.getSsoAndStsEndPoint();
            URI ssoURI = eps[0].getUrl();
            adminClient = ServiceUtil.getSsoAdmin(ssoURI, null);

            // retrieve the public certs for STS
            stsCert = adminClient.getServerConfigurator().getIssuersCertificates().toArray(new X509Certificate[0]);
            _currentCertChain = stsCert;
            moLogger.info("Refreshed STS trusted certs for VAPI cert chain");
        } catch (Exception e) {
            moLogger.error("Unable to refresh STS trusted certs for VAPI cert chain: ", e);
        }
    }
}
