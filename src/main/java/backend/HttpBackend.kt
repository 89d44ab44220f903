package backend

import json.JsonDataEncoder
import json.JsonEncoderConfig
import model.BatchedRequest

// Sends batches over HTTP; [readTimeout] in milliseconds.
class HttpBackend(
    val readTimeout: Int = 40_000,
    val encoder: JsonDataEncoder = JsonDataEncoder(JsonEncoderConfig(mapOf(BatchedRequest::class.java to BatchedRequest.ENCODER)))
)
