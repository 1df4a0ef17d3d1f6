/*
 * Checked exception thrown when script output fails the plugins' JSON shape checks.
 */
package com.vmware.stellar.subprocess;

@SuppressWarnings("serial")
public class JsonFormatException extends Exception {
    public JsonFormatException( String jsonError ) {
        super( jsonError );
    }
}
