/*
 * Turns one element of a script's JSON publish array into a Message whose producer is the given
 * source, whose topic is the element's topic and whose body is its payload.
 */
package com.vmware.stellar.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vmware.stellar.subprocess.JsonFormatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a util file.
 */

public class ScriptPluginUtils {


    private static Log mLogger = LogFactory.getLog(ScriptPluginUtils.class);
    /**
     * This method extracts the topic and payload from a JSON
     *
     * @return record extracted
     * @throws JsonFormatException
     */
    public static Message extractMessage(int index, JsonArray publishData, String source) throws JsonFormatException {
        // StringBuilders let the anonymous Message initializer below read values that are filled
        // in later, because locals captured by an inner class must be effectively final.
        StringBuilder msgTopic = new StringBuilder();
        StringBuilder payload = new StringBuilder();
        // Throws JsonFormatException when the element is not an object or lacks either key; an
        // index outside the array makes JsonArray.get throw IndexOutOfBoundsException.
        if (publishData.get(index).isJsonObject()) {
            JsonObject topicPayload = publishData.get(index).getAsJsonObject();
            if (topicPayload.has("topic") && topicPayload.has("payload")) {
                msgTopic.replace(0, msgTopic.length(), topicPayload.get("topic").getAsString());
                // A primitive payload loses its JSON quoting, e.g. "hi" becomes hi, while an
                // object or array keeps its JSON text, e.g. {"x":1}.
                if (topicPayload.get("payload").isJsonPrimitive()) {
                    payload.replace(0, payload.length(), topicPayload.get("payload").getAsString());
                } else {
                    payload.replace(0, payload.length(), topicPayload.get("payload").toString());
                }
                mLogger.debug(String.format(MessageConstants.gsMsgPostedInfo, msgTopic, payload));
            } else {
                throw new JsonFormatException(
                        String.format(MessageConstants.gsJsonKeyNotFound,
                                "topic", "payload"));
            }
        } else {
            throw new JsonFormatException(MessageConstants.gsInvalidJson);
        }
        return new Message() {
            {
                setProducer(source);
                setMessage(payload.toString());
                setTopics(msgTopic.toString());
            }
        };
    }
}
