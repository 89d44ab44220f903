// Stand-in for the monitoring SDK's lazy value and class loader check.
package io.sentry.util

import io.sentry.ILogger
import io.sentry.SentryLevel

fun interface f<T> {
    fun e(): T
}

object g_2 {
    fun e(className: String, logger: ILogger) = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        logger.t(SentryLevel.INFO, "Class not available: $className")
        false
    }
}
