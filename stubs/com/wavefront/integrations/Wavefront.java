/*
 * Stand-in for the metrics proxy client com.wavefront.integrations.Wavefront (not served by any
 * registry). It opens a TCP connection to the proxy and writes one point a line in the proxy's
 * plain-text data format:  "<name>" <value> <epoch seconds> source="<source>" "<tag>"="<value>" ...
 */
package com.wavefront.integrations;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Wavefront {
	private final String msHost;
	private final int miPort;
	private Socket moSocket;
	private Writer moWriter;

	public Wavefront(String host, int port) {
		msHost = host;
		miPort = port;
	}

	public void connect() throws IllegalStateException, IOException {
		if (moSocket != null) {
			throw new IllegalStateException("Already connected");
		}
		moSocket = new Socket(msHost, miPort);
		moWriter = new OutputStreamWriter(moSocket.getOutputStream(), StandardCharsets.UTF_8);
	}

	public void send(String name, double value, String source, Map<String, String> tags) throws IOException {
		if (moWriter == null) {
			throw new IOException("Not connected");
		}
		StringBuilder line = new StringBuilder(quote(name)).append(' ').append(value).append(' ')
				.append(System.currentTimeMillis() / 1000).append(" source=").append(quote(source));
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			line.append(' ').append(quote(tag.getKey())).append('=').append(quote(tag.getValue()));
		}
		moWriter.write(line.append('\n').toString());
		moWriter.flush();
	}

	private static String quote(String text) {
		return "\"" + String.valueOf(text).replace("\"", "\\\"") + "\"";
	}
}
