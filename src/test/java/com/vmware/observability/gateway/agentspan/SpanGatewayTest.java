/*
 * Runs the scheduler through BusRig with an AgentSpanListener on UDP 6831 feeding a gateway
 * FastWSPublisher on 3400, logs a client in, then reports two real spans from a jaeger tracer. The
 * client's first frame must carry both spans, child first, with UUID ids whose low 64 bits are the
 * tracer's own span and trace ids.
 */
package com.vmware.observability.gateway.agentspan;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.observability.network.BusRig;
import com.vmware.stellar.network.websocket.fast.FastWSClientSocket;

import io.jaegertracing.internal.JaegerSpan;
import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.RemoteReporter;
import io.jaegertracing.internal.samplers.ConstSampler;
import io.jaegertracing.thrift.internal.senders.UdpSender;

import java.util.UUID;

import org.junit.Test;

/**
 * Spans sent by jaeger's own tracer and UDP sender to AgentSpanListener (127.0.0.1:6831) reach a
 * fast-WebSocket client of the gateway FastWSPublisher that logged in for topic gw_span.
 */
public class SpanGatewayTest {
	@Test
	public void spansReachAuthenticatedClient() throws Exception {
		BusRig rig = new BusRig();
		// The consumer row grants topic gw_span, the only topic the publisher below serves.
		rig.sql("INSERT INTO consumers(name, topics, status) VALUES('tester', 'gw_span', 1)");
		// The listener publishes to gw_span, and the publisher listens for that topic from source
		// AgentSpanListener, which joins the two daemons over the bus.
		rig.start(BusRig.auth("com.vmware.observability.gateway.authn.NoAuthenticationPlugin"),
				"\"spans\": {\"type\": \"daemon\", \"class\": \"com.vmware.observability.gateway.agentspan.AgentSpanListener\","
						+ " \"fingerPrint\": \"1\", \"publish\": \"yes\", \"publishToTopics\": [\"gw_span\"],"
						+ " \"preStartMethods\": [[\"setEndpoint\", \"127.0.0.1\", \"6831\"]]}",
				"\"gw\": {\"type\": \"daemon\", \"class\": \"com.vmware.observability.gateway.websocket.FastWSPublisher\","
						+ " \"fingerPrint\": \"1\", \"listenToTopics\": [{\"source\": \"AgentSpanListener\", \"topic\": \"gw_span\"}],"
						+ " \"preStartMethods\": [[\"setEndpoint\", \"127.0.0.1\", \"3400\"]]}");
		FastWSClientSocket client = new FastWSClientSocket("127.0.0.1", "/gw", 3400);
		// The credentials line ends in CRLF; the sleep gives the publisher time to admit the
		// client before any span is sent.
		client.send("{\"userName\": \"Tester\"}\r\n".getBytes());
		Thread.sleep(1000);

		// ConstSampler(true) keeps every span, and the 60 s flush interval keeps the reporter from
		// flushing on its own during the test, so both spans leave when the tracer closes.
		JaegerTracer tracer = new JaegerTracer.Builder("inventory").withSampler(new ConstSampler(true))
				.withReporter(new RemoteReporter.Builder().withFlushInterval(60000).withSender(new UdpSender("127.0.0.1", 6831, 0)).build()).build();
		JaegerSpan parent = tracer.buildSpan("list").withTag("http.status_code", 200).start();
		JaegerSpan child = tracer.buildSpan("query").asChildOf(parent).withTag("db.type", "sql").start();
		// The child finishes first and is expected first in the received array.
		child.finish();
		parent.finish();
		tracer.close();

		// Blocks for one frame, which must already hold both spans.
		client.receive();
		JsonObject received = JsonParser.parseString(client.getPayload()).getAsJsonObject();
		client.close();
		// The provider type is expected as the topic name in upper case.
		assertEquals("GW_SPAN", received.getAsJsonObject("provider").get("type").getAsString());
		JsonArray spans = received.getAsJsonObject("data").getAsJsonArray("agentspan");
		assertEquals(2, spans.size());
		JsonObject first = spans.get(0).getAsJsonObject(), second = spans.get(1).getAsJsonObject();
		assertEquals("query", first.getAsJsonArray("resource_ids").get(0).getAsJsonObject().get("id_value").getAsString());
		assertEquals("inventory", first.getAsJsonArray("resource_ids").get(1).getAsJsonObject().get("id_value").getAsString());
		JsonObject childValues = first.getAsJsonArray("values").get(0).getAsJsonObject();
		JsonObject parentValues = second.getAsJsonArray("values").get(0).getAsJsonObject();
		// As in SpanFormatterTest, the span id sits in the UUID's low 64 bits.
		assertEquals(child.context().getSpanId(), UUID.fromString(childValues.get("span_id").getAsString()).getLeastSignificantBits());
		// The child's parent_span_id must equal the parent's span_id, which links the pair.
		assertEquals(parentValues.get("span_id"), childValues.get("parent_span_id"));
		assertEquals(parentValues.get("trace_id"), childValues.get("trace_id"));
		// A new tracer uses 64-bit trace ids here, so the low part alone identifies the trace.
		assertEquals(child.context().getTraceIdLow(), UUID.fromString(childValues.get("trace_id").getAsString())
				.getLeastSignificantBits());
		// Only the span's own tag is expected; none of the process tags the tracer reports
		// appears.
		assertEquals("[{\"key\":\"db.type\",\"value_type\":\"STRING\",\"value\":\"sql\"}]", childValues.getAsJsonArray("tags").toString());
	}
}
