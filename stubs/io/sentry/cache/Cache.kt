// Stand-in for the monitoring SDK's disk caches: only the members this app calls.
package io.sentry.cache

import io.sentry.SentryOptions
import java.io.File

class a_2(val f: SentryOptions)

class PersistingScopeObserver(val a: SentryOptions)

object b_2 {
    fun b(name: String, options: SentryOptions): File? =
        options.cacheDirPath?.let { File(it, name).apply { mkdirs() } }
}
