package work

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import async.TaskCompletion
import persistence.EventStore
import scheduling.UploadScheduler

// A broadcast whose pending work ends when [completion] completes.
class PendingBroadcast(val completion: TaskCompletion<Any?> = TaskCompletion())

// Reschedules an upload for each transport context that has stored events.
class RescheduleJob(val eventStore: EventStore, val scheduler: UploadScheduler)

// The partial wake locks held while an intent's work runs.
object IntentWakeLocks {
    /**
     * Intent does not override equals, so release needs the same instance that was passed to
     * acquire.
     */
    private val held = HashMap<Intent, PowerManager.WakeLock>()

    @Synchronized
    fun acquire(context: Context, intent: Intent) {
        val lock = context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dispatch:" + intent.action)
        // The timeout frees the lock after 60 s even without release.
        lock.acquire(60_000L)
        held[intent] = lock
    }

    @Synchronized
    fun release(intent: Intent) {
        // An intent with no lock held is ignored.
        held.remove(intent)?.release()
    }
}
