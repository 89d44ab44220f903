package model

import java.io.Reader
import json.ObjectEncoder
import org.json.JSONObject

// A batch of events, each a map of its fields.
class BatchedRequest(val events: List<Map<String, Any?>>) {
    companion object {
        /**
         * Writes {"logRequest":[...]}, each event encoded as a map.
         */
        val ENCODER: ObjectEncoder = { request, context -> context.add("logRequest", (request as BatchedRequest).events) }
    }
}

// The answer to an upload: how long to wait before the next one.
class UploadReply(val nextRequestWaitMillis: Long) {
    companion object {
        /**
         * optLong gives 0 if the field is missing and reads "1234" as 1234.
         */
        fun parse(reader: Reader) = UploadReply(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}
