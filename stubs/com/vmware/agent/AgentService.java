/*
 * Stand-in for the host's agent service (not a part of this project, and not served by any
 * registry). It answers, on loopback, the HTTP requests that FastWSSubscriber and
 * VdtCollectorPlugin send to AGENT_BASE_URL: readiness, liveness, the registered servers and a
 * server's token. Requests must carry Basic auth whose password is the agent session id. The
 * registered servers are read from a JSON file: [{"id":..,"hostnameOrIp":..,"token":..}, ...];
 * the token is served as is and left out of the list. On the same port it serves the stats
 * provider endpoint /vdt (VdtEndpoint), which admits the "token" of a token body {"token": ..}.
 *
 * Run: java -cp ... com.vmware.agent.AgentService <port> <sessionId> <serversFile>
 */
package com.vmware.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class AgentService {
	private final HttpServer moServer;
	private final String msSessionId;
	private final String msServersFile;
	private final VdtEndpoint moVdt = new VdtEndpoint(this);

	public AgentService(int port, String sessionId, String serversFile) throws IOException {
		msSessionId = sessionId;
		msServersFile = serversFile;
		moServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		moServer.createContext("/api/v1/", this::handle);
		moServer.createContext("/vdt", moVdt);
	}

	public void start() {
		moServer.start();
	}

	public void stop() {
		moServer.stop(0);
	}

	/** The "token" members of the registered servers' token bodies that are JSON objects. */
	java.util.Set<String> tokens() throws IOException {
		java.util.Set<String> tokens = new java.util.HashSet<>();
		for (JsonElement server : servers()) {
			try {
				tokens.add(JsonParser.parseString(server.getAsJsonObject().get("token").getAsString()).getAsJsonObject()
						.get("token").getAsString());
			} catch (RuntimeException notAnObject) {
			}
		}
		return tokens;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
		String[] parts = path.split("/");
		if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
			reply(exchange, 401, "unauthorized");
		} else if (path.equals("readiness")) {
			reply(exchange, 200, "ready");
		} else if (path.equals("liveness")) {
			reply(exchange, 200, "alive");
		} else if (path.equals("registered-vcenters")) {
			JsonArray list = new JsonArray();
			for (JsonElement server : servers()) {
				JsonObject entry = server.getAsJsonObject().deepCopy();
				entry.remove("token");
				list.add(entry);
			}
			reply(exchange, 200, list.toString());
		} else if (parts.length == 4 && parts[0].equals("registered-vcenters") && parts[2].equals("token")) {
			for (JsonElement server : servers()) {
				if (server.getAsJsonObject().get("id").getAsString().equals(parts[1])) {
					reply(exchange, 200, server.getAsJsonObject().get("token").getAsString());
					return;
				}
			}
			reply(exchange, 404, "no such server");
		} else {
			reply(exchange, 404, "not found");
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
		return pair.substring(pair.indexOf(':') + 1).equals(msSessionId);
	}

	private JsonArray servers() throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(msServersFile)), StandardCharsets.UTF_8))
				.getAsJsonArray();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new AgentService(Integer.parseInt(args[0]), args[1], args[2]).start();
	}
}
