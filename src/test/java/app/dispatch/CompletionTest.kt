/*
 * Checks what MultiplexCallback does as a task's completion listener for several kinds, and as an
 * instance factory. The helper registers the callback before completing the task, so the callback
 * runs inside setResult or setException. Kinds 2 and 3 reply through a TaskReply. Kinds 25, 26 and
 * 0 end a wake lock, a pending broadcast and a scheduled future.
 */
package app.dispatch

import android.content.Intent
import async.TaskCompletion
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowPowerManager
import plugin.PluginRecord
import plugin.PluginValue
import plugin.TaskReply
import work.IntentWakeLocks
import work.PendingBroadcast

@RunWith(RobolectricTestRunner::class)
class CompletionTest {
    /**
     * Receives every reply in order. The tests also append some expected values themselves, which
     * shifts the indices.
     */
    private val replies = ArrayList<Any?>()

    private fun complete(kind: Int, payload: Any?, result: Any? = null, error: Exception? = null) =
        TaskCompletion<Any?>().apply {
            addListener(MultiplexCallback(kind, payload))
            if (error == null) setResult(result) else setException(error)
        }

    /**
     * Each TaskReply starts with results ["r"], which the assertions expect right after the first
     * element of a success reply.
     */
    private fun reply(kind: Int) = TaskReply(kind, { replies.add(it) }, mutableListOf("r"))

    @Test
    fun pluginRepliesPutTheResultFirstOrTheWrappedError() {
        // Kind 2 is expected to reply with null in place of the task's result.
        complete(2, reply(0), "ignored")
        // The also adds the value to replies before the task completes, so the value sits at index
        // 1 and the reply at index 2. PluginValue has no equals, so this check is by identity.
        complete(3, reply(3), PluginValue(1).also { replies.add(it) })
        complete(3, reply(4), listOf(5))
        complete(3, reply(7), PluginRecord(mapOf()).also { replies.add(it) })
        complete(2, reply(0), error = IllegalStateException("boom"))
        complete(3, reply(3), error = IllegalStateException("bang"))
        assertEquals(listOf(null, "r"), replies[0])
        assertEquals(listOf(replies[1], "r"), replies[2])
        assertEquals(listOf(listOf(5), "r"), replies[3])
        assertEquals(listOf(replies[4], "r"), replies[5])
        // Failures arrive as TaskReply.fail's list of simple class name, message and stack trace;
        // only the first two are stable enough to compare.
        assertEquals(listOf("IllegalStateException", "boom"), (replies[6] as List<*>).take(2))
        assertEquals(listOf("IllegalStateException", "bang"), (replies[7] as List<*>).take(2))
    }

    @Test
    fun endingTasksReleaseFinishAndCancel() {
        val intent = Intent("work")
        IntentWakeLocks.acquire(getApplication(), intent)
        // The task fails, yet kind 25 is still expected to release the wake lock acquired above.
        complete(25, intent, error = Exception())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        val broadcast = PendingBroadcast()
        var ran = false
        // This listener is registered before kind 26 runs. It should see the broadcast's task
        // complete with success and a null result, even though the given task failed.
        broadcast.completion.addListener { ran = it.isSuccessful() && it.getResult() == null }
        complete(26, broadcast, error = Exception())
        assertTrue(ran)

        // Scheduled an hour ahead so it is still pending when kind 0 cancels it.
        val future = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        complete(0, future)
        assertTrue(future.isCancelled)

        val payload = Any()
        val factory = MultiplexCallback(0, payload)
        // Two create calls with different containers return the same payload object.
        assertSame(payload, factory.create(object : InstanceContainer {}))
        assertSame(payload, factory.create(object : InstanceContainer {}))
    }
}
