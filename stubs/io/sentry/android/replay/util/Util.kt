// Stand-in for the monitoring SDK's replay helper: runs a task and logs its failure.
package io.sentry.android.replay.util

import android.util.Log

class i_2(val task: Runnable, val name: String) : Runnable {
    override fun run() = try {
        task.run()
    } catch (e: Throwable) {
        Log.e("Sentry", "Failed to execute task $name", e)
        Unit
    }
}
