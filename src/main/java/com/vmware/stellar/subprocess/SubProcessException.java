package com.vmware.stellar.subprocess;

/**
 * Class for wrapping up sub-process exceptions.
 */
@SuppressWarnings("serial")
public class SubProcessException extends Exception {
    public SubProcessException(String error) {
        // The message may be a JSON report with Output, Error and Timeout.
        super(error);
    }
}
