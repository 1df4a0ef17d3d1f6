/*
 * Plugin type whose only added contract is a public execute call.
 */
package com.vmware.stellar.plugin;

public abstract class OneTime extends Plugin {
    public abstract void execute() throws Exception;
}
