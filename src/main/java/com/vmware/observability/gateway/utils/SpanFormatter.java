package com.vmware.observability.gateway.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.jaegertracing.thriftjava.Batch;
import io.jaegertracing.thriftjava.Span;
import io.jaegertracing.thriftjava.Tag;
import io.jaegertracing.thriftjava.TagType;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns a Jaeger Thrift Batch into a JSON array holding one object per span, each with
 * resource_ids and values keys.
 */
public class SpanFormatter {
	/**
	 * This map is instance state reused for every span and every call, so concurrent calls on one
	 * instance share it.
	 */
	private HashMap<String, JsonArray> mhmSpanData;
	private static Gson moGson;
	private static Log mLogger = LogFactory.getLog(SpanFormatter.class);

	public SpanFormatter() {
		mhmSpanData = new HashMap<String, JsonArray>();
	}

	static {
		moGson = new Gson();
	}

	/**
	 * Function to format data into a format that is compatible with the Collector
	 * @param data - the input data to be formatted into the gateway format
	 * @return a JSON array with one formatted entry per span
	 * @throws Exception if the batch cannot be formatted
	 */
	public JsonElement formatBatch(Batch data) throws Exception {
		try {
			JsonArray spanData = new JsonArray();
			// Each span replaces both keys of the map, so nothing from the previous span or call
			// carries into the next entry.
			mhmSpanData.clear();
			// An empty span list gives an empty array.
			for (Span span : data.getSpans()) {
				populateResources(data, span);
				populateValues(data, span);
				spanData.add(moGson.toJsonTree(mhmSpanData));
			}
			return spanData;
		} catch (Exception e) {
			mLogger.error("Encountered exception while parsing gateway span");
			throw e;
		}
	}

	/**
	 * Populates the resources of the formatted data
	 * 
	 * @param batch - the batch object whose process provides the service name
	 * @param span  - the span object from which the resources need to be populated
	 */
	private void populateResources(Batch batch, Span span) {
		JsonObject operation = new JsonObject();
		operation.addProperty("id_value", span.getOperationName());
		operation.addProperty("key", Constants.gsOperation);
		operation.addProperty("scheme", Constants.gsName);
		// The type is the uppercased key, here "OPERATION" and below "SERVICE".
		operation.addProperty("type", Constants.gsOperation.toUpperCase());

		JsonObject service = new JsonObject();
		service.addProperty("id_value", batch.getProcess().getServiceName());
		service.addProperty("key", Constants.gsService);
		service.addProperty("scheme", Constants.gsName);
		service.addProperty("type", Constants.gsService.toUpperCase());

		JsonArray resources = new JsonArray();
		resources.add(operation);
		resources.add(service);

		mhmSpanData.put(Constants.gsResourceIDs, resources);

	}

	/**
	 * Populates the values of the formatted data
	 * 
	 * @param batch - the batch object that contains the VC ID
	 * @param span  - the span object from which the values needs to be populated
	 */
	private void populateValues(Batch batch, Span span) {
		JsonObject traceInfo = new JsonObject();
		// The 128-bit trace id becomes UUID text, high word first. For example, high 0 and low 255
		// give 00000000-0000-0000-0000-0000000000ff.
		traceInfo.addProperty(Constants.gsTraceID, new UUID(span.getTraceIdHigh(), span.getTraceIdLow()).toString());
		// Span ids are 64-bit, so the upper half of the UUID is zero. The parent id below follows
		// the same rule.
		traceInfo.addProperty(Constants.gsSpanID, new UUID(0, span.getSpanId()).toString());
		traceInfo.addProperty(Constants.gsParentSpanID, new UUID(0, span.getParentSpanId()).toString());
		traceInfo.addProperty(Constants.gsStartTime, span.getStartTime());
		traceInfo.addProperty(Constants.gsDuration, span.getDuration());

		JsonArray tagInfo = new JsonArray();
		// Only vc_id is kept from the process tags. All span tags are kept and follow it in the
		// array.
		populateTags(tagInfo, batch.getProcess().getTags(),Constants.gsSpanVcId);
		populateTags(tagInfo, span.getTags(), null);
		// The tags key is omitted when no tag qualified.
		if (tagInfo.size() != 0) {
			traceInfo.add(Constants.gsTags, tagInfo);
		}

		JsonArray logs = populateLogs(span);
		if (logs != null) {
			traceInfo.add(Constants.gsLogs, logs);
		}

		JsonArray values = new JsonArray();
		values.add(traceInfo);
		mhmSpanData.put(Constants.gsValues, values);
	}

	/**
	 * Populates the 'logs' field in span object 
	 * @param span - the span object from which the logs needs to be populated
	 * @return jsonArray that holds an object for each log of the given span
	 */
	private JsonArray populateLogs(Span span) {
		// Returns null when the span has no log list. An empty list yields an empty array.
		JsonArray logsJson = null;
		if (span.getLogs() != null) {
			logsJson = new JsonArray();
			for (io.jaegertracing.thriftjava.Log log : span.getLogs()) {
				JsonObject logJson = new JsonObject();
				logJson.addProperty(Constants.gsTimeStamp, log.getTimestamp());
				JsonArray fields = new JsonArray();
				for (Tag tag : log.getFields()) {
					if(tag.getVType() != null && !tag.getKey().isEmpty()) {
						JsonObject field = new JsonObject();
						field.addProperty(Constants.gsKey, tag.getKey());
						field.addProperty(Constants.gsValueType, tag.getVType().name());
						// Only STRING fields are added to the array; fields of other types are
						// built and then dropped.
						if (tag.getVType() == TagType.STRING) {
							field.addProperty(Constants.gsValue, tag.getVStr());
							fields.add(field);
						}
					}
				}
				logJson.add(Constants.gsFields, fields);
				logsJson.add(logJson);
			}
		}
		return logsJson;
	}

	/**
	 * Populates the 'tags' field of the given span object
	 * 
	 * @param tagsJsonArray - the jsonArray that contains the all the tag information
	 * @param tagList       - list of all tags to be iterated to process the tag information
	 * @param includeTag    - the only tag key to include, or null to include all tags
	 */
	private void populateTags(JsonArray tagsJsonArray, List<Tag> tagList, String includeTag) {
		if (tagList != null) {
			for (Tag tag : tagList) {
				// Tags with a null type or an empty key are never added.
				if (tag.getVType() != null && !tag.getKey().isEmpty()) {
					// When includeTag is set, every tag with another key is skipped.
					if (includeTag != null && !tag.getKey().equals(includeTag)) {
						continue;
					}
					JsonObject tagJson = new JsonObject();
					tagJson.addProperty(Constants.gsKey, tag.getKey());
					tagJson.addProperty(Constants.gsValueType, tag.getVType().toString());
					switch (tag.getVType()) {
					case STRING:
						tagJson.addProperty(Constants.gsValue, tag.getVStr());
						break;
					case BOOL:
						tagJson.addProperty(Constants.gsValue, tag.vBool);						
						break;
					case LONG:
						tagJson.addProperty("value", tag.getVLong());
						break;
					case DOUBLE:
						tagJson.addProperty("value", tag.getVDouble());
						break;
					// Any other type, such as BINARY, is dropped: continue skips the add below.
					default:
						continue;
					}
					tagsJsonArray.add(tagJson);
				}
			}
		}
	}
}
