/*
 * Receives one reply value; TaskReply sends its results or a failure list through it.
 */
package messaging

fun interface ReplyHandler<T> {
    fun reply(obj: T)
}
