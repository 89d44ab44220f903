/*
 * Creates and opens the SQLite database holding transport contexts, stored events, dropped-event
 * counts and one global state row. The Clock is injected so tests can fix the time stamped into
 * that row at creation. inTransaction runs a caller's query inside a single database transaction.
 */
package persistence

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

fun interface Clock {
    fun getTime(): Long
}

// The app's SQLite store of events waiting for upload.
class EventStore(context: Context, val clock: Clock = Clock { System.currentTimeMillis() }) :
    SQLiteOpenHelper(context, "events.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER, payload BLOB)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT, reason INTEGER, events_dropped_count INTEGER)")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER)")
        // Seeds the only row of global_log_event_state with the clock's time at creation.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    fun <T> inTransaction(query: (SQLiteDatabase) -> T): T {
        val db = getDatabase()
        db.beginTransaction()
        try {
            // The transaction is marked successful only after query returns. If query throws,
            // endTransaction rolls everything back and the exception propagates to the caller.
            return query(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}
