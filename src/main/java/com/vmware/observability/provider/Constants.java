/*
 * URL templates and JSON-RPC request bodies that the collector plugin fills in with String.format
 * and sends to the agent or the VC. Each %s is replaced positionally, so the argument order at
 * each call site must match the order of placeholders here. The agent paths take the agent base
 * URL. The request bodies take the SAML token and, for the stream specs, the query id as well.
 */
package com.vmware.observability.provider;

public class Constants {

    /**
     * Formatted with the agent base URL; for example, base "BASE" gives
     * "BASE/api/v1/registered-vcenters", the list whose first entry the plugin uses.
     */
    public static final String VC_LIST_PATH = "%s/api/v1/registered-vcenters";
    /**
     * Has no placeholder; it is appended after the VC list path, "/" and the VC id, giving
     * "BASE/api/v1/registered-vcenters/ID/token/vcenter".
     */
    public static final String SAML_TOKEN_PATH = "/token/vcenter";
    public static final String VCDA_LIVENESS_PATH = "%s/api/v1/liveness";
    public static final String VCDA_READINESS_PATH = "%s/api/v1/readiness";
    /**
     * Formatted with the hostnameOrIp value of the first registered VC; every POST body below goes
     * to this address.
     */
    public static final String VDT_REQUEST_PATH = "http://%s/vdt";

    /**
     * Number of execute ticks between token refreshes; the counter is reset to 0 when it reaches
     * this value, so it stays within the short range.
     */
    public static final short gshTokenRenewalTime = 120;
    /**
     * Names of the environment variables read at register time, not their values.
     */
    public static final String gsAgentBaseUrl = "AGENT_BASE_URL";
    public static final String gsAgentSessionId = "AGENT_SESSION_ID";
    /**
     * The trailing space separates the scheme from the Base64 credentials in the Authorization
     * header.
     */
    public static final String gsBasic = "Basic ";
    /**
     * User half of the basic credentials; the agent session id supplies the password half.
     */
    public static final String gsObservabilityUser = "observabilityAgent";
    public static final String gsContentValue = "application/json";
    /**
     * JSON keys read from agent responses: hostnameOrIp and id from the first VC entry, and token
     * from the token response.
     */
    public static final String gsHostname = "hostnameOrIp";
    public static final String gsId = "id";
    public static final String gsToken = "token";
    /**
     * Substrings that the liveness and readiness bodies must contain; the match is a plain
     * contains check, not a JSON lookup.
     */
    public static final String gsAlive = "alive";
    public static final String gsReady = "ready";

    /**
     * The samlToken placeholder is unquoted because the token is inserted via Gson's
     * JsonElement.toString(), which already includes the quotes. The spec requests five stat
     * instances, chandle 1000 to 5000, over every operation and service ("*"), and the response
     * yields the query id.
     */
    public static final String createQuerySpec = "{\"id\":\"18\", \"jsonrpc\":\"2.0\", \"method\":\"invoke\","
            + "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security.saml_bearer_token\","
            + "\"samlToken\": %s}," + "\"appCtx\":{\"opId\": \"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"}},"
            + "\"input\":{\"STRUCTURE\":{\"operation-input\":{\"spec\":{\"STRUCTURE\":{\""
            + "com.vmware.stats.processed.queries.create_spec\":" + "{\"time_to_live\": 600,"
            + "\"instances\":[{\"STRUCTURE\":{\""
            + "com.vmware.stats.processed.queries.stat_instance\":{\"resource_ids\": ["
            + "{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},"
            + "{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],"
            + "\"chandle\": 1000,\"counter\": \"operation.invocations.SERVICE.OPERATION\"}}},"
            + "{\"STRUCTURE\":{\"" + "com.vmware.stats.processed.queries.stat_instance\":"
            + "{\"resource_ids\": [{\"STRUCTURE\": " + "{\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},"
            + "{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],"
            + "\"chandle\": 2000,\"counter\": \"operation.errors.SERVICE.OPERATION\"}}},"
            + "{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":"
            + "{\"resource_ids\": [{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},"
            + "{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],"
            + "\"chandle\": 3000,\"counter\": \"operation.time.SERVICE.OPERATION\"}}},"
            + "{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":"
            + "{\"resource_ids\": [{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},"
            + "{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],"
            + "\"chandle\": 4000,\"counter\": \"operation.durations.SERVICE.OPERATION\"}}},"
            + "{\"STRUCTURE\":{\"com.vmware.stats.processed.queries.stat_instance\":"
            + "{\"resource_ids\": [{\"STRUCTURE\": {\"map-entry\": {\"key\": \"operation\",\"value\": \"*\"}}},"
            + "{\"STRUCTURE\": {\"map-entry\": {\"key\": \"service\",\"value\": \"*\"}}}],"
            + "\"chandle\": 5000,\"counter\": \"operation.span.SERVICE.OPERATION\"}}}" + "]}}}}}},"
            + "\"operationId\":\"create\",\"serviceId\":\"com.vmware.stats.provider.queries\"}}";

    /**
     * Lists the existing queries with the same token; the plugin only logs the result at debug
     * level.
     */
    public static final String listQuerySpec = "{\"params\": {"
            + "\"input\": {\"STRUCTURE\": {\"operation-input\": {}}},"
            + "\"serviceId\":\"com.vmware.stats.provider.queries\",\"ctx\": {"
            + "\"appCtx\": {\"opId\":\"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"},"
            + "\"securityCtx\": {\"schemeId\": \"com.vmware.vapi.std.security.saml_bearer_token\","
            + "\"samlToken\": %s}},\"operationId\":\"list\"},"
            + "\"jsonrpc\":\"2.0\",\"method\":\"invoke\",\"id\":\"18\"}";

    /**
     * Placeholders are the token and then the query id; the query id sits inside quotes here
     * because it is inserted as a raw string from getAsString().
     */
    public static final String openStreamSpec = "{\"id\":\"18\", \"jsonrpc\":\"2.0\", \"method\":\"invoke\","
            + "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security.saml_bearer_token\","
            + "\"samlToken\": %s}," + "\"appCtx\":{\"opId\": \"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"}},"
            + "\"input\":{\"STRUCTURE\":{\"operation-input\":{" + "\"query\":\"%s\",\"spec\":{\"STRUCTURE\":{\""
            + "com.vmware.host.stats.query.stream_create_spec\":{" + "\"interval\": 10,\"timeout\": 600,\"buffer\": 10}"
            + "}}}}},\"operationId\":\"create\",\"serviceId\":\"com.vmware.stats.provider.stream\"}}";

    /**
     * Same placeholder order as the open spec; this body is sent on every execute tick to pull the
     * stream data.
     */
    public static final String attachStreamSpec = "{\"id\":\"18\", \"jsonrpc\":\"2.0\", \"method\":\"invoke\","
            + "\"params\":{\"ctx\":{\"securityCtx\":{\"schemeId\":\"com.vmware.vapi.std.security.saml_bearer_token\","
            + "\"samlToken\": %s}," + "\"appCtx\":{\"opId\": \"1bf0b55e-ef77-4f9f-a189-a669ee67bdba\"}},"
            + "\"input\":{\"STRUCTURE\":{\"operation-input\":{"
            + "\"query\":\"%s\",\"spec\":{\"STRUCTURE\":{\""
            + "com.vmware.stats.processed.queries.stat_instance\":{" + "\"client_id\": \"observability-agent\""
            + "}}}}}},\"operationId\":\"attach\",\"serviceId\":\"com.vmware.stats.provider.stream\"}}";
}
