/*
 * Log message templates for String.format, each taking a single %s argument.
 */
package com.vmware.observability.gateway.utils;

public class LogMessageConstants
{
   public static final String gsAgentSpanReported = "Gateway Agent Span reported: %s";
   public static final String gsPayloadLargerSize = " Payload is greater than 1MB : %s";
}
