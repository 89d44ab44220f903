// Stand-in for the transport's logging helper, through android.util.Log.
package io.sentry.config

import android.util.Log

object a_2 {
    fun w(name: String) = name

    fun k(name: String, message: String, e: Throwable) { Log.e(w(name), message, e) }

    fun i(name: String, format: String, arg: Any?) { Log.d(w(name), String.format(format, arg)) }
}
