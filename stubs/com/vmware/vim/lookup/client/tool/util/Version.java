/* Stand-in for the lookup service client library's protocol versions. */
package com.vmware.vim.lookup.client.tool.util;

public enum Version {
	Version2_0
}
