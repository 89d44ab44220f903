package app.dispatch

import android.app.Activity
import io.sentry.android.core.FeedbackShakeIntegration

// One runnable class for small tasks; [kind] selects what is done with [first] and [second].
class MultiplexRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Kind 12 casts first and second, throwing on other types; any other kind does
            // nothing.
            12 -> (first as FeedbackShakeIntegration).showForm(second as Activity)
        }
    }
}
