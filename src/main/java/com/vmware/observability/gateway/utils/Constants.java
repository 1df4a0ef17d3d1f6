/*
 * Holds the shared string and number constants for the gateway. These cover URL path templates,
 * HTTP and TLS names, JSON-RPC request bodies for the stats query and stream services, and JSON
 * field names for span output. Templates containing %s are filled with String.format, so the
 * number and order of arguments must match each template's placeholders. createQuerySpec asks for
 * five counters (invocations, errors, time, durations, span) across every operation and service,
 * tagged with chandle 1000 to 5000 and a time_to_live of 600. The span field names must keep the
 * same text as the literal keys SpanFormatter writes beside them.
 */
package com.vmware.observability.gateway.utils;

public class Constants
{
   // Global Constants
   
   public static final String VC_LIST_PATH = "%s/agents/vc-discovery-agent/api/v1/registered-vcenters";
   public static final String SAML_TOKEN_PATH = "/token/vcenter";
   /**
    * Each VCDA and VDT template takes one %s, a prefix that String.format puts before the path;
    * SAML_TOKEN_PATH has no placeholder.
    */
   public static final String VCDA_LIVENESS_PATH = "%s/agents/vc-discovery-agent/api/v1/liveness";
   public static final String VCDA_READINESS_PATH = "%s/agents/vc-discovery-agent/api/v1/readiness";
   public static final String VDT_REQUEST_PATH = "%s/vdt";
   /**
    * TLSv1.2 is a standard JSSE protocol name and SHA-256 a standard MessageDigest algorithm name,
    * so each can be passed directly to those factories.
    */
   public static final String SSL_PROTOCOL = "TLSv1.2";
   /**
    * Sixteen uppercase digits, so index i is the hex digit for a nibble of value i: for example 10
    * gives 'A' and 15 gives 'F'.
    */
   public static final String HEX = "0123456789ABCDEF";
   /**
    * These are full HTTP/1.1 status lines with no trailing CRLF; the line ending is
    * gsCarriageReturnNewLine and the end of the header block is gsEndOfResponseHeader.
    */
   public static final String HTTP_OK_ResponseCode = "HTTP/1.1 200 OK";
   public static final String HTTP_NOK_ResponseCode = "HTTP/1.1 503 Service Unavailable";
   public static final String DEFAULT_DIGEST_ALGORITHM = "SHA-256";
   public static final String HTTP_ContentType = "Content-Type: application/json";
   /**
    * SimpleDateFormat pattern with abbreviated weekday, unpadded day, abbreviated month,
    * four-digit year, 24-hour time and zone name; weekday and month names follow the formatter's
    * locale.
    */
   public static final String gsDateFormat = "EEE, d MMM yyyy HH:mm:ss z" ;
   public static final short gshTokenRenewalTime = 9;

   // Agent specific constants
   public static final String gsGWBaseUrl = "GW_BASE_URL";
   public static final String gsAgentSessionId = "AGENT_SESSION_ID";
   public static final String gsVCId = "VC_ID";
   public static final String gsPop = "POP";
   public static final String gsGatewayType = "GATEWAY_TYPE";
   public static final String gsGWId = "GW_IDENTITY";
   public static final String gsTokenRole = "tokenRole";
   public static final String gsSystemConfigAdmin = "system-config-admin";
   public static final String gsObservabilityAdmin = "observability-admin";
   public static final String gsSdkEndpoint  = "/sdk";
   /**
    * The trailing space separates the HTTP Basic scheme name from the Base64 credentials, so the
    * encoded value can be appended directly.
    */
   public static final String gsBasic = "Basic ";
   public static final String gsAgent = "agent";
   public static final String gsTrustedThumbprint = "trustedThumbprint";
   public static final String gsThumbprint = "thumbprint";

   public static final String gsObservabilityUser = "observability-agent";
   /**
    * Differs from gsAcceptCleanValue only by the +stream.json suffix.
    */
   public static final String gsAcceptValue = "application/vnd.vmware.vapi.cleanjson+stream.json";
   public static final String gsAcceptCleanValue = "application/vnd.vmware.vapi.cleanjson";
   public static final String gsAAPVdtCollectorPluginName = "AAPVdtCollectorPlugin";
   public static final String gsVdtTopic = "VDT";
   public static final String gsContentValue = "application/json";
   public static final String gsHostname = "hostnameOrIp";
   public static final String gsEndpointUrl = "endpointUrl";
   public static final String gsId = "id";
   public static final String gsToken = "token";
   public static final String gsAlive = "alive";
   public static final String gsReady = "ready";
   /**
    * Prepared-statement SQL with two ? parameters, bound in order: consumer name first, then
    * status.
    */
   public static final String gsTopicsQuery = "SELECT topics FROM consumers WHERE name = ? and status = ?";
   public static final String gsUserName = "userName";
   public static final String gsPassword = "password";
   public static final int giStatusEnable = 1;
   /**
    * Joins two values with an underscore: String.format(gsVCIdProviderType, "vc1", "OBS") yields
    * "vc1_OBS".
    */
   public static final String gsVCIdProviderType = "%s_%s";
   public static final String gsDate = "Date: ";
   public static final String gsCarriageReturnNewLine = "\r\n";
   /**
    * Two CRLFs, the blank line that ends an HTTP header block before any body.
    */
   public static final String gsEndOfResponseHeader = "\r\n\r\n";
   public static final int giDefaultLivenessPort = 8080;
   public static final int giDefaultReadinessPort = 8081;

   
   // VDTs Query specification
   public static final String createQuerySpec = 
      "{\"id\":\"18\", " +
      "\"jsonrpc\":\"2.0\", " +
      "\"method\":\"invoke\"," +
      "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security.saml_bearer_token\"," +
      "\"samlToken\": %s},\"appCtx\":{\"opId\": \"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"}}," +
      "\"input\":{\"STRUCTURE\":{\"operation-input\":{\"spec\":{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.create_spec\":{\"time_to_live\": 600," + 
      "\"instances\":[{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":{\"resource_ids\": " + 
      "[{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}]," + 
      "\"chandle\": 1000,\"counter\": \"operation.invocations.SERVICE.OPERATION\"}}},{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":" + 
      "{\"resource_ids\": [{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\"," + 
      "\"value\": \"*\"}}}],\"chandle\": 2000,\"counter\": \"operation.errors.SERVICE.OPERATION\"}}},{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\"" + 
      ":{\"resource_ids\": [{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\"" +
      ": \"*\"}}}],\"chandle\": 3000,\"counter\": \"operation.time.SERVICE.OPERATION\"}}},{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":{\"resource_ids\"" + 
      ": [{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],\"chandle" +
      "\": 4000,\"counter\": \"operation.durations.SERVICE.OPERATION\"}}},{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":{\"resource_ids\": [{\"STRUCTURE" +
      "\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],\"chandle\":" +
      " 5000,\"counter\": \"operation.span.SERVICE.OPERATION\"}}}" + 
      "]}}}}}},\"operationId\":\"create\",\"serviceId\":\"com.vmware.stats.provider.queries\"}}";
   
   
   /**
    * Takes two %s in order, the SAML token and then the query; neither is quoted in the template,
    * so each argument must already be valid JSON, such as a quoted string.
    */
   public static final String deleteQuerySpec = "{\"id\":\"18\", \"jsonrpc\":\"2.0\", \"method\":\"invoke\"," + 
   "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security.saml_bearer_token\",\"samlToken\": %s}," +
   "\"appCtx\":{\"opId\": \"525ef8b0-1ba2-e462-d9e6-788d71dbf148\"}},\"input\":{\"STRUCTURE\":{\"operation-input\":{\"query\": %s}}}," +
   "\"operationId\":\"delete\",\"serviceId\":\"com.vmware.stats.provider.queries\"}}";
   
   /**
    * Argument order here is the reverse of the stream specs: the query comes first and sits inside
    * quotes, then the unquoted SAML token.
    */
   public static final String executeQuerySpec = 
   "{\"params\": {\"input\": {\"STRUCTURE\": {\"operation-input\": {\"query\":\"%s\"}}},\"serviceId\":\"com.vmware.stats.provider.queries\"," +
   "\"ctx\": {\"appCtx\": {\"opId\":\"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"},\"securityCtx\": {\"schemeId\": \"com.vmware.vapi.std.security.saml_bearer_token\"," +
   "\"samlToken\": %s}},\"operationId\":\"execute\"},\"jsonrpc\":\"2.0\",\"method\":\"invoke\",\"id\":\"18\"}";
   
   /**
    * Takes a single %s, the SAML token, because the list operation sends an empty operation-input.
    */
   public static final String listQuerySpec = 
   "{\"params\": {\"input\": {\"STRUCTURE\": {\"operation-input\": {}}},\"serviceId\":\"com.vmware.stats.provider.queries\"," + 
   "\"ctx\": {\"appCtx\": {\"opId\":\"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"},\"securityCtx\": {\"schemeId\": \"com.vmware.vapi.std.security.saml_bearer_token\"," +
   "\"samlToken\": %s}},\"operationId\":\"list\"},\"jsonrpc\":\"2.0\",\"method\":\"invoke\",\"id\":\"18\"}";
   
   // VDT Stream specification
   
   public static final String openStreamSpec = "{\"id\":\"18\", \"jsonrpc\":\"2.0\", \"method\":\"invoke\"," +
   "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security." +
   "saml_bearer_token\",\"samlToken\": %s},\"appCtx\":{\"opId\": \"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"}}," +
   "\"input\":{\"STRUCTURE\":{\"operation-input\":{\"query\":\"%s\",\"spec\":{\"STRUCTURE\":" +
   "{\"com.vmware.host.stats.query.stream_create_spec\":{\"interval\": 60,\"timeout\": 600,\"buffer\": 10}}}}}}," + 
   "\"operationId\":\"create\",\"serviceId\":\"com.vmware.stats.provider.stream\"}}";
   
   
   /**
    * Like openStreamSpec above, this takes the unquoted SAML token first and the quoted query
    * second; openStreamSpec sets interval 60, timeout 600 and buffer 10. client_id repeats the
    * text of gsObservabilityUser, so change both together.
    */
   public static final String attachStreamSpec = "{\"id\":\"18\", \"jsonrpc\":\"2.0\", \"method\":\"invoke\"," +
   "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security.saml_bearer_token\"," +
   "\"samlToken\": %s},\"appCtx\":{\"opId\": \"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"}}," +
   "\"input\":{\"STRUCTURE\":{\"operation-input\":{\"query\":\"%s\",\"spec\":{\"STRUCTURE\":" + 
   "{\"com.vmware.stats.processed.queries.stat_instance\":{\"client_id\": \"observability-agent\"}}}}}}," +
   "\"operationId\":\"attach\",\"serviceId\":\"com.vmware.stats.provider.stream\"}}";
   
   // Gateway span specific constants
   public static final String gsObsProvider = "OBS";
   /**
    * Equals the value of Enums.EnumProvider.gw_span; gsObsProvider equals the value of every other
    * EnumProvider entry.
    */
   public static final String gsGwSpanProvider = "gw_span";
   public static final int giDefaultUdpPort = 6831;
   public static final String gsDefaultUdpIp = "localhost";
   public static final String gsAgentSpanListenerPluginName = "AgentSpanListener";
   /**
    * SpanFormatter uses gsOperation and gsService both as a resource key and, upper-cased, as its
    * type ("OPERATION", "SERVICE"), with gsName as the scheme.
    */
   public static final String gsOperation = "operation";
   public static final String gsService = "service";
   public static final String gsName = "name";
   /**
    * These are the field names of each span's value object; trace_id is the two 64-bit trace id
    * halves as one UUID string, and span and parent ids are UUIDs whose high 64 bits are zero.
    */
   public static final String gsTraceID = "trace_id";
   public static final String gsSpanID = "span_id";
   public static final String gsParentSpanID = "parent_span_id";
   public static final String gsStartTime = "start_time";
   public static final String gsDuration = "duration";
   public static final String gsLogs = "logs"; 
   public static final String gsTags  = "tags";
   /**
    * SpanFormatter writes the literal "value" for LONG and DOUBLE tags but gsValue for STRING and
    * BOOL tags, so this must stay "value" for all tag types to share one key.
    */
   public static final String gsValue = "value";
   public static final String gsValues = "values";
   public static final String gsValueType = "value_type";
   public static final String gsKey = "key";
   public static final String gsFields = "fields";
   public static final String gsTimeStamp = "timestamp";
   /**
    * SpanFormatter writes id_value, key, scheme and type as literals in the resource objects, so
    * these constants must keep the same text.
    */
   public static final String gsResourceIDs = "resource_ids";
   public static final String gsIdValue = "id_value";
   public static final String gsScheme = "scheme";
   public static final String gsType ="type";
   public static final String gsEmptyString = "";
   public static final String gsAgentSpan = "agentspan";
   /**
    * From the process tags, SpanFormatter keeps only tags whose key equals this value; span tags
    * are kept whatever their key.
    */
   public static final String gsSpanVcId = "vc_id";
   /**
    * Decimal one million (10^6), not 2^20 = 1,048,576.
    */
   public static final Integer giOneMb = 1000000;
}
