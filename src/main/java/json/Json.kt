/*
 * Writes values as JSON through Android's JsonWriter. JsonEncoderContext.encode writes null,
 * strings, booleans, numbers, collections and maps directly. Any other value is looked up by its
 * exact class, first among the value encoders, whose result is encoded again, then among the
 * object encoders, which add fields inside an object. Failing both, the fallback encoder runs,
 * which by default throws EncodeFailure. JsonEncoderConfig carries these tables, and finish must
 * be called to flush the writer.
 */
package json

import android.util.JsonWriter
import codec.EncodeFailure
import java.io.Writer

typealias ObjectEncoder = (Any, JsonEncoderContext) -> Unit

typealias ValueEncoder = (Any) -> Any?

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, ObjectEncoder>,
    val valueEncoders: Map<Class<*>, ValueEncoder> = emptyMap(),
    val fallbackEncoder: ObjectEncoder = { value, _ -> throw EncodeFailure("No encoder for " + value.javaClass.name) },
    val ignoreNullValues: Boolean = true
)

class JsonDataEncoder(val config: JsonEncoderConfig)

class JsonEncoderContext(
    val writer: Writer,
    private val objectEncoders: Map<Class<*>, ObjectEncoder>,
    private val valueEncoders: Map<Class<*>, ValueEncoder>,
    private val fallbackEncoder: ObjectEncoder,
    private val ignoreNullValues: Boolean
) {
    private val json = JsonWriter(writer)

    fun add(name: String, value: Any?): JsonEncoderContext {
        // Only named fields drop nulls. With ignoreNullValues true, add("tag", null) writes
        // neither the name nor the value, while encode(null) at the top or inside a list still
        // writes null.
        if (value != null || !ignoreNullValues) {
            json.name(name)
            encode(value)
        }
        return this
    }

    fun encode(value: Any?): JsonEncoderContext {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Collection<*> -> { json.beginArray(); value.forEach { encode(it) }; json.endArray() }
            is Map<*, *> -> { json.beginObject(); value.forEach { (k, v) -> add(k.toString(), v) }; json.endObject() }
            else -> {
                // Lookup uses the exact runtime class, so an encoder registered for a supertype or
                // an interface is not found for a subclass.
                val valueEncoder = valueEncoders[value.javaClass]
                if (valueEncoder != null) return encode(valueEncoder(value))
                json.beginObject()
                (objectEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
                json.endObject()
            }
        }
        return this
    }

    fun finish() = json.flush()
}
