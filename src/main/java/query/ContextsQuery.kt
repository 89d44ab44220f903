/*
 * Lists the contexts to upload for, as a function over an open database.
 */
package query

import android.database.sqlite.SQLiteDatabase
import routing.DeliveryContext

// Every transport context that has at least one stored event.
class ContextsQuery : (SQLiteDatabase) -> List<DeliveryContext> {
    /**
     * The inner join drops contexts with no events, and DISTINCT keeps one row per context, so
     * events for contexts 1, 1 and 3 yield contexts 1 and 3. The column order matches
     * DeliveryContext's constructor.
     */
    override fun invoke(db: SQLiteDatabase): List<DeliveryContext> = db.rawQuery(
        "SELECT DISTINCT t.backend_name, t.extras, t.priority FROM transport_contexts t" +
            " JOIN events e ON e.context_id = t._id", null
    ).use { c ->
        List(c.count) { c.moveToNext(); DeliveryContext(c.getString(0), c.getString(1), c.getInt(2)) }
    }
}
