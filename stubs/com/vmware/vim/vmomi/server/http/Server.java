// Stand-in for the host's HTTP server (com.vmware.vim.vmomi), which is not rebuilt: it holds the API
// provider it is given and serves it in process only, to callers that take it with getApiProvider().
package com.vmware.vim.vmomi.server.http;

import com.vmware.vapi.core.ApiProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Server {
	private static Log moLogger = LogFactory.getLog(Server.class);

	private ApiProvider moApiProvider;
	private Endpoint.EndpointType moEndpointType;

	public void setApiProvider(ApiProvider apiProvider) {
		moApiProvider = apiProvider;
	}

	public ApiProvider getApiProvider() {
		return moApiProvider;
	}

	public void setEndpointType(Endpoint.EndpointType endpointType) {
		moEndpointType = endpointType;
	}

	public void start() throws Exception {
		if (moApiProvider == null) {
			throw new IllegalStateException("No API provider to serve");
		}
		moLogger.info("Serving " + moApiProvider.getClass().getName() + " in process (" + moEndpointType + " endpoint)");
	}

	public void stop() {
	}
}
