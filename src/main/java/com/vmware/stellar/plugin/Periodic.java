/*
 * Plugin type with start, stop and deflate hooks, whose drain runs execute once per call.
 */
package com.vmware.stellar.plugin;

import java.util.HashSet;

public abstract class Periodic extends Plugin {
    private HashSet<String> mhsPublishTopics;

    public abstract boolean onStart() throws Exception;
    public abstract void onStop() throws Exception;

    public abstract void deflate() throws Exception;

    public final void drain() throws Exception {
        execute();
    }

    public abstract void execute() throws Exception;
}
