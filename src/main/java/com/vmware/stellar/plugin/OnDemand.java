package com.vmware.stellar.plugin;

//For On Demand Execute is public
public abstract class OnDemand extends Plugin {
    /**
     * Must be public, because Class.getMethod only finds public methods.
     */
    public abstract void execute() throws Exception;
}
