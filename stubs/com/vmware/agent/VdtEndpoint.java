/*
 * Stand-in for the host's stats provider endpoint http://<server>/vdt (not a part of this project):
 * JSON-RPC 2.0 "invoke" calls, served by AgentService on its own port, so a registered server whose
 * hostnameOrIp is "127.0.0.1:<port>" points at it. Each call must carry, as securityCtx.samlToken,
 * the "token" of a registered server's token body. It answers from what it is sent:
 *   com.vmware.stats.provider.queries  create: keeps the spec's stat instances under a new query id;
 *                                      list: the query ids
 *   com.vmware.stats.provider.stream   create: opens a stream on a query; attach: the stream's data,
 *     one point for each of the query's instances whose counter is operation.invocations or
 *     operation.errors and each service and operation of this endpoint that its resource ids match
 *     ("*" or the name), valued with the calls (or failed calls) this endpoint has served for it.
 */
package com.vmware.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VdtEndpoint implements HttpHandler {
	private final AgentService moAgent;
	private final Map<String, JsonArray> mhmQueries = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> mhmStreams = new ConcurrentHashMap<>();
	/** "serviceId.operationId" of each call served, in order; failed ones end in "!". */
	private final List<String> mlCalls = Collections.synchronizedList(new ArrayList<>());

	VdtEndpoint(AgentService agent) {
		moAgent = agent;
	}

	public List<String> calls() {
		return new ArrayList<>(mlCalls);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("jsonrpc", "2.0");
		String call = "?";
		try {
			JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)).getAsJsonObject();
			reply.add("id", request.get("id"));
			JsonObject params = request.getAsJsonObject("params");
			call = params.get("serviceId").getAsString() + "." + params.get("operationId").getAsString();
			JsonElement token = params.getAsJsonObject("ctx").getAsJsonObject("securityCtx").get("samlToken");
			if (token == null || !moAgent.tokens().contains(token.getAsString())) {
				throw new IllegalArgumentException("invalid token");
			}
			JsonObject result = new JsonObject();
			result.add("output", invoke(call, unwrap(params.getAsJsonObject("input"))));
			reply.add("result", result);
			mlCalls.add(call);
		} catch (RuntimeException e) {
			JsonObject error = new JsonObject();
			error.addProperty("code", -32602);
			error.addProperty("message", String.valueOf(e.getMessage()));
			reply.add("error", error);
			mlCalls.add(call + "!");
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JsonElement invoke(String call, JsonObject input) {
		String query = input.has("query") ? input.get("query").getAsString() : null;
		switch (call) {
		case "com.vmware.stats.provider.queries.create":
			query = "query-" + (mhmQueries.size() + 1);
			mhmQueries.put(query, unwrap(input.get("spec")).getAsJsonArray("instances"));
			JsonObject created = new JsonObject();
			created.addProperty("query", query);
			JsonObject structure = new JsonObject();
			structure.add("com.vmware.stats.provider.queries.create_result", created);
			JsonObject output = new JsonObject();
			output.add("STRUCTURE", structure);
			return output;
		case "com.vmware.stats.provider.queries.list":
			JsonArray ids = new JsonArray();
			mhmQueries.keySet().stream().sorted().forEach(ids::add);
			return ids;
		case "com.vmware.stats.provider.stream.create":
			if (!mhmQueries.containsKey(String.valueOf(query))) {
				throw new IllegalArgumentException("no such query: " + query);
			}
			mhmStreams.put(query, unwrap(input.get("spec")));
			return JsonNull.INSTANCE;
		case "com.vmware.stats.provider.stream.attach":
			if (!mhmStreams.containsKey(String.valueOf(query))) {
				throw new IllegalArgumentException("no stream on query: " + query);
			}
			return data(query);
		default:
			throw new IllegalArgumentException("no such operation: " + call);
		}
	}

	private JsonObject data(String query) {
		JsonArray points = new JsonArray();
		List<String> served = calls();
		for (JsonElement element : mhmQueries.get(query)) {
			JsonObject instance = unwrap(element);
			String kind = instance.get("counter").getAsString().split("\\.")[1];
			JsonObject ids = new JsonObject();
			for (JsonElement id : instance.getAsJsonArray("resource_ids")) {
				ids.add(unwrap(id).get("key").getAsString(), unwrap(id).get("value"));
			}
			served.stream().map(c -> c.replace("!", "")).distinct().sorted().forEach(call -> {
				String service = call.substring(0, call.lastIndexOf('.')), operation = call.substring(call.lastIndexOf('.') + 1);
				if ((kind.equals("invocations") || kind.equals("errors")) && matches(ids, "service", service)
						&& matches(ids, "operation", operation)) {
					JsonObject point = new JsonObject();
					point.add("chandle", instance.get("chandle"));
					point.add("counter", instance.get("counter"));
					point.addProperty("service", service);
					point.addProperty("operation", operation);
					point.addProperty("value", served.stream().filter(c -> kind.equals("errors") ? c.equals(call + "!")
							: c.replace("!", "").equals(call)).count());
					points.add(point);
				}
			});
		}
		JsonObject output = new JsonObject();
		output.addProperty("query", query);
		output.add("data", points);
		return output;
	}

	private static boolean matches(JsonObject ids, String key, String name) {
		return !ids.has(key) || ids.get(key).getAsString().equals("*") || ids.get(key).getAsString().equals(name);
	}

	/** The value inside {"STRUCTURE": {"<type name>": value}}, else the object itself. */
	private static JsonObject unwrap(JsonElement element) {
		JsonObject object = element.getAsJsonObject();
		if (object.size() == 1 && object.has("STRUCTURE")) {
			return unwrap(object.getAsJsonObject("STRUCTURE").entrySet().iterator().next().getValue());
		}
		return object;
	}
}
