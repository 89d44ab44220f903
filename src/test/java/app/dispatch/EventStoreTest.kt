/*
 * Runs MultiplexCallback over a real EventStore database. Kind 28 with an Uploader should empty
 * the dropped-event counts and stamp the upload time. Kind 0 with a RescheduleJob should set an
 * upload alarm for each context that has events.
 */
package app.dispatch

import android.app.AlarmManager
import android.database.DatabaseUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import persistence.EventStore
import scheduling.UploadScheduler
import upload.Uploader
import work.RescheduleJob

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private var now = 1L
    /**
     * The clock reads now on every call. The row seeded at creation therefore holds 1, and a later
     * stamp holds whatever now is at that moment.
     */
    private val store = EventStore(getApplication()) { now }
    /**
     * Opening the database here runs onCreate before any test inserts rows.
     */
    private val db = store.getDatabase()

    @After
    fun close() = store.close()

    @Test
    fun kind28ClearsDroppedCountsAndStampsTheUpload() {
        db.execSQL("INSERT INTO log_event_dropped VALUES ('a', 1, 3), ('b', 2, 4)")
        now = 5000L
        MultiplexCallback(28, Uploader(store)).execute()
        assertEquals(0L, DatabaseUtils.queryNumEntries(db, "log_event_dropped"))
        // Reading 5000 rather than the seeded 1 shows the row was rewritten with the current
        // clock.
        assertEquals(5000L, DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
    }

    @Test
    fun otherKindsScheduleEachContextWithEvents() {
        val alarms = shadowOf(getApplication().getSystemService(AlarmManager::class.java))
        val job = MultiplexCallback(0, RescheduleJob(store, UploadScheduler(getApplication())))
        db.execSQL("INSERT INTO transport_contexts VALUES (1, 'a', 0, NULL), (2, 'b', 0, NULL), (3, 'c', 1, 'x')")
        job.execute()
        // Contexts without events get no alarm.
        assertEquals(0, alarms.scheduledAlarms.size)
        // This adds two events for context 1 and one for context 3, so a and c should each get one
        // alarm and b none.
        db.execSQL("INSERT INTO events (context_id) VALUES (1), (1), (3)")
        job.execute()
        val intents = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
        // Sorted because the query fixes no row order.
        assertEquals(listOf("a", "c"), intents.mapNotNull { it.data?.authority }.sorted())
        // Each first schedule uses attempt 1, which means the 30 000 ms delay.
        assertEquals(listOf(1, 1), intents.map { it.getIntExtra(UploadScheduler.ATTEMPT, 0) })
    }
}
