/*
 * An unchecked error for a value that cannot be encoded; the default JSON fallback encoder throws
 * it with the class name.
 */
package codec

class EncodeFailure(message: String) : RuntimeException(message)
