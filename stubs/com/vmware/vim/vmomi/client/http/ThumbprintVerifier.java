/* Stand-in for the host's web service client's certificate thumbprint check (a type only). */
package com.vmware.vim.vmomi.client.http;

public interface ThumbprintVerifier {
}
