package plugin

import android.util.Log
import messaging.ReplyHandler

// The reply to one of the plugin's tasks: [results] goes back over the channel through [reply].
class TaskReply(val kind: Int, val reply: ReplyHandler<Any?>, val results: MutableList<Any?> = ArrayList()) {
    /**
     * The error reply is a list: simple class name, message, stack trace.
     */
    fun fail(exception: Exception?) =
        reply.reply(listOf(exception?.javaClass?.simpleName, exception?.message, Log.getStackTraceString(exception)))
}

class PluginValue(val value: Any?)

class PluginRecord(val fields: Map<String, Any?>)
