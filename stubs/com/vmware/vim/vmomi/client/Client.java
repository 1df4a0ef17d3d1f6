/* Stand-in for the host's web service client. */
package com.vmware.vim.vmomi.client;

public class Client {
}
