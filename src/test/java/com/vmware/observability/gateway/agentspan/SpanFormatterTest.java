/*
 * Builds one jaeger thrift Batch by hand and checks the JSON that SpanFormatter.formatBatch makes
 * of it: the resource ids, the ids as UUID text, the tags and the log fields that are kept. The
 * same span is then formatted again with an empty log list, and then with null tags and logs under
 * a process with no tags, to pin how empty and absent collections come out.
 */
package com.vmware.observability.gateway.agentspan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.vmware.observability.gateway.utils.SpanFormatter;

import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Log;
import io.jaegertracing.thriftjava.Process;
import io.jaegertracing.thriftjava.Span;
import io.jaegertracing.thriftjava.Tag;
import io.jaegertracing.thriftjava.TagType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The fields SpanFormatter gives a span: ids as UUID text, vc_id alone of the process tags, typed span tags, string log fields. */
public class SpanFormatterTest {
	@Test
	public void formatsIdsTagsAndLogs() throws Exception {
		// Of these two process tags only vc_id shows up in the expected tags below; hostname must
		// be dropped.
		Process process = new Process("vpxd").setTags(Arrays.asList(new Tag("vc_id", TagType.STRING).setVStr("vc-7"),
				new Tag("hostname", TagType.STRING).setVStr("h1")));
		// Thrift order is trace id low 255, trace id high 1, span id 16, parent span id 15,
		// operation, flags 0, start 1000, duration 20; the BINARY tag and the tag with an empty
		// key are absent from the expected tags, and the LONG log field "attempt" is absent from
		// the expected logs.
		Span span = new Span(255L, 1L, 16L, 15L, "login", 0, 1000L, 20L).setTags(Arrays.asList(
				new Tag("ok", TagType.BOOL).setVBool(true), new Tag("rows", TagType.LONG).setVLong(3),
				new Tag("ratio", TagType.DOUBLE).setVDouble(0.5), new Tag("blob", TagType.BINARY).setVBinary(ByteBuffer.allocate(1)),
				new Tag("", TagType.STRING).setVStr("no key")))
				.setLogs(Arrays.asList(new Log(1005L, Arrays.asList(new Tag("event", TagType.STRING).setVStr("retry"),
						new Tag("attempt", TagType.LONG).setVLong(2))),
						new Log(1006L, Collections.singletonList(new Tag("event", TagType.STRING).setVStr("second")))));
		// formatBatch gives an array with one entry per span, and the batch holds one span.
		JsonObject formatted = new SpanFormatter().formatBatch(new Batch(process, Collections.singletonList(span)))
				.getAsJsonArray().get(0).getAsJsonObject();

		assertEquals("[{\"id_value\":\"login\",\"key\":\"operation\",\"scheme\":\"name\",\"type\":\"OPERATION\"},"
				+ "{\"id_value\":\"vpxd\",\"key\":\"service\",\"scheme\":\"name\",\"type\":\"SERVICE\"}]",
				formatted.get("resource_ids").toString());
		JsonObject values = formatted.getAsJsonArray("values").get(0).getAsJsonObject();
		// The high half fills the first 16 hex digits and the low half the last 16: high 1 gives
		// 00000000-0000-0001, low 255 gives 0000-0000000000ff.
		assertEquals("00000000-0000-0001-0000-0000000000ff", values.get("trace_id").getAsString());
		// Span id 16 is 0x10 in the low half, with the high half zero.
		assertEquals("00000000-0000-0000-0000-000000000010", values.get("span_id").getAsString());
		assertEquals("00000000-0000-0000-0000-00000000000f", values.get("parent_span_id").getAsString());
		assertEquals(1000L, values.get("start_time").getAsLong());
		assertEquals(20L, values.get("duration").getAsLong());
		// The process's vc_id comes first, then the span tags in order, with BOOL, LONG and DOUBLE
		// keeping their JSON types.
		assertEquals("[{\"key\":\"vc_id\",\"value_type\":\"STRING\",\"value\":\"vc-7\"},"
				+ "{\"key\":\"ok\",\"value_type\":\"BOOL\",\"value\":true},{\"key\":\"rows\",\"value_type\":\"LONG\",\"value\":3},"
				+ "{\"key\":\"ratio\",\"value_type\":\"DOUBLE\",\"value\":0.5}]", values.get("tags").toString());
		assertEquals("[{\"timestamp\":1005,\"fields\":[{\"key\":\"event\",\"value_type\":\"STRING\",\"value\":\"retry\"}]},"
				+ "{\"timestamp\":1006,\"fields\":[{\"key\":\"event\",\"value_type\":\"STRING\",\"value\":\"second\"}]}]",
				values.get("logs").toString());

		// An empty log list still yields a "logs" key, holding [].
		span.setLogs(Collections.emptyList());
		assertEquals("[]", new SpanFormatter().formatBatch(new Batch(process, Collections.singletonList(span))).getAsJsonArray()
				.get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("logs").toString());

		// Null lists, unlike empty ones, leave out the "tags" and "logs" keys altogether, and a
		// process without tags adds no vc_id.
		span.setLogs(null).setTags(null);
		values = new SpanFormatter().formatBatch(new Batch(new Process("vpxd"), Collections.singletonList(span)))
				.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject();
		assertFalse(values.has("tags") || values.has("logs"));
	}
}
