/*
 * Sets one inexact elapsed-time alarm per transport context, delivered as a broadcast to this
 * app's own package. The context is encoded in the intent's data URI, so intents for different
 * contexts stay distinct PendingIntents. The attempt number travels in an extra, which
 * PendingIntent matching ignores.
 */
package scheduling

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import routing.DeliveryContext

// Schedules uploads of a transport context's events through AlarmManager.
class UploadScheduler(private val context: Context) {

    fun schedule(target: DeliveryContext, attempt: Int, force: Boolean) {
        val data = Uri.Builder().scheme("upload").authority(target.backendName)
            .appendQueryParameter("priority", target.priority.toString())
        if (target.extras != null) data.appendQueryParameter("extras", target.extras)
        val intent = Intent(ACTION).setPackage(context.packageName).setData(data.build())
            .putExtra(ATTEMPT, attempt)
        val flags = PendingIntent.FLAG_IMMUTABLE
        // FLAG_NO_CREATE only looks up an existing PendingIntent. Finding one means an upload is
        // already pending, so a call without force leaves the earlier alarm and its delay in
        // place.
        if (!force && PendingIntent.getBroadcast(context, 0, intent, flags or PendingIntent.FLAG_NO_CREATE) != null)
            return
        // The delay is 30 s doubled for each attempt after the first, capped at ten doublings.
        // Attempt 1 gives 30 000 ms, attempt 3 gives 120 000 ms, and attempt 11 or more gives 30
        // 720 000 ms. Attempt 0 or below also gives 30 000 ms.
        val delay = 30_000L shl (attempt - 1).coerceIn(0, 10)
        context.getSystemService(AlarmManager::class.java)!!.set(
            AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
            PendingIntent.getBroadcast(context, 0, intent, flags or PendingIntent.FLAG_UPDATE_CURRENT)
        )
    }

    companion object {
        const val ACTION = "app.dispatch.UPLOAD"
        const val ATTEMPT = "attemptNumber"
    }
}
