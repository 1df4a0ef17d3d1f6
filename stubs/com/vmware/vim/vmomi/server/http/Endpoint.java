// Stand-in for the host's HTTP server (com.vmware.vim.vmomi), which is not rebuilt: only the kinds of
// endpoint that ObservabilitySvc.getEndpointType names.
package com.vmware.vim.vmomi.server.http;

public class Endpoint {
	public enum EndpointType {
		BLOCKING, NON_BLOCKING_NIO
	}
}
