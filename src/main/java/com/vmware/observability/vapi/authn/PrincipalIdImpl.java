package com.vmware.observability.vapi.authn;

import com.vmware.vapi.security.PrincipalId;

/*
 * This class implements the PrincipalId that represents the authenticated user.
 */
public class PrincipalIdImpl implements PrincipalId {

    /**
     * Both fields are fixed at construction; the SSO principal must supply a non-null name and
     * domain, or the constructor throws.
     */
    private final String msName;
    private final String msDomain;

    // Name and domain are stored upper-cased.
    public PrincipalIdImpl(com.vmware.vim.sso.PrincipalId ssoPrincipalId) {
        this.msName = ssoPrincipalId.getName().toUpperCase();
        this.msDomain = ssoPrincipalId.getDomain().toUpperCase();
    }

    @Override
    public String getName() {
        return this.msName;
    }

    @Override
    public String getDomain() {
        return this.msDomain;
    }

    // Session keeps this as the session's user.
    @Override
    public String toString() {
        return this.msName + "@" + this.msDomain;
    }


}
