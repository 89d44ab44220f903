// Stand-in for the monitoring SDK's replay capture strategies: only the members this app calls.
package io.sentry.android.replay.capture

import io.sentry.SentryOptions
import io.sentry.protocol.SentryId
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

// A capture strategy: [a_3] its options, [e] its executor, [m] its screen holder.
open class d_2(val a_3: SentryOptions, val e: ExecutorService, private val replayId: SentryId) {
    val m = b_2(this)
    fun f() = replayId
}

class n_2(options: SentryOptions, executor: ExecutorService, replayId: SentryId) : d_2(options, executor, replayId)

// The current screen [a] of strategy [b]; [c] records each change, from and to.
class b_2(val b: d_2) {
    val a = AtomicReference<String?>()
    val c = ArrayList<Pair<String?, String?>>()
}

class a_2(val previous: String?, val screen: String?, val record: MutableList<Pair<String?, String?>>, val kind: Int) : () -> Unit {
    override fun invoke() { record.add(previous to screen) }
}
