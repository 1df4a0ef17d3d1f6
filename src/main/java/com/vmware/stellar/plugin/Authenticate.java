/*
 * Adds to on-demand plugins an authenticate call that maps a token to a string.
 */
package com.vmware.stellar.plugin;

public abstract class Authenticate extends OnDemand {
    public abstract String authenticate(String token);
}
