/*
 * Drives MultiplexCallback kinds as scope callbacks against a Scope, then checks what each one
 * read or changed. The run helper applies one kind to a scope and returns that scope, so calls can
 * be chained. Further tests cover kind 15, which records replay screen changes once across
 * threads. They also cover kind 0, which finishes a transaction only when its spans are done or a
 * finish was asked for.
 */
package app.dispatch

import io.sentry.*
import io.sentry.android.core.g1
import io.sentry.android.core.internal.gestures.g_2
import io.sentry.android.replay.capture.n_2
import io.sentry.protocol.SentryId
import java.time.Duration
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref.ObjectRef
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import refs.BooleanBox

@RunWith(RobolectricTestRunner::class)
class ScopeTest {
    private val tx = object : ITransaction {}
    private fun run(kind: Int, payload: Any?, scope: IScope = Scope()) = scope.also { MultiplexCallback(kind, payload).run(it) }

    @Test
    fun scopeCallbacksReadAndChangeTheScope() {
        // Kind 6 binds its transaction to a scope that has none, and leaves an already bound
        // transaction in place.
        assertSame(tx, run(6, tx).getTransaction())
        val bound = Scope().apply { setTransaction(tx) }
        assertSame(tx, run(6, object : ITransaction {}, bound).getTransaction())
        // Kind 12 unbinds only when the g_2 was built from the bound transaction. A g_2 built from
        // another transaction leaves tx bound.
        assertNull(run(12, g_2(tx), bound).getTransaction())
        assertSame(tx, run(12, g_2(object : ITransaction {}), run(6, tx)).getTransaction())

        val ref = AtomicReference<Any?>()
        // Kind 8 stores the scope itself into the reference.
        assertSame(run(8, ref), ref.get())
        val started = Scope(Session(Date(42)))
        val last = g1()
        run(9, last, Scope())
        run(9, last, Scope(Session(null)))
        // Neither a scope without a session nor a session without a start date changes last.f from
        // 0.
        assertEquals(0L, last.f.get())
        run(9, last, started)
        run(9, last, Scope(Session(Date(7))))
        // The start time 42 is stored, and a later session starting at 7 does not replace it.
        assertEquals(42L, last.f.get())
        val flag = AtomicBoolean()
        run(10, flag, Scope(Session(null)))
        assertFalse(flag.get())
        run(10, flag, started)
        // Kind 10 sets the flag only for a session that has a start date.
        assertTrue(flag.get())

        val slot = arrayOfNulls<ITransaction>(1)
        run(13, slot, bound.apply { setTransaction(tx) })
        // Kind 13 copies the scope's transaction into the first array slot.
        assertSame(tx, slot[0])
        val crumbs = ObjectRef<Any?>()
        val scope = run(14, crumbs, Scope().apply { getBreadcrumbs().add("a") })
        scope.getBreadcrumbs().add("b")
        // Kind 14 takes a copy of the breadcrumbs, so "b", added afterwards, is not seen.
        assertEquals(listOf("a"), crumbs.element)

        val box = BooleanBox()
        run(18, box)
        assertTrue(box.value)
        run(18, box, Scope().apply { setReplayId(SentryId()) })
        // Kind 18 sets the box true while the replay id is the default empty id, and false once an
        // id has been set.
        assertFalse(box.value)

        val given = PropagationContext()
        var seen: PropagationContext? = null
        run(0, given).withPropagationContext { seen = it }
        // Kind 0 with a propagation context puts that context on the scope.
        assertSame(given, seen)
        MultiplexCallback(0, scope).accept(given)
        scope.withPropagationContext { seen = it }
        assertNotSame(given, seen)
        // Kind 0 wrapping a scope, when given a context through accept, replaces the scope's
        // context with a new one. The new context has its own trace id, not the one passed in.
        assertNotEquals(given.traceId, seen!!.traceId)
    }

    @Test
    fun replayScreenChangesAreRecordedOnce() {
        val executor = Executors.newSingleThreadExecutor()
        val strategy = n_2(SentryOptions(), executor, SentryId())
        val scope = Scope(screen = "com.example.CheckoutActivity")
        // Runs on a separate thread and is joined, so the scope's replay id is set before the
        // check.
        val thread = Thread { run(15, strategy, scope) }.apply { start() }
        thread.join()
        assertEquals(strategy.f(), scope.getReplayId())
        // The recorded change goes from no screen to the part of the name after the last dot.
        assertEquals(listOf(null to "CheckoutActivity"), strategy.m.c)
        // The same screen again records nothing, while a new screen records the step from the old
        // one.
        run(15, strategy, scope)
        run(15, strategy, Scope(screen = "Home"))
        executor.shutdown()
        // Waiting for the executor to terminate ensures work it was given is done before the last
        // check.
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(listOf(null to "CheckoutActivity", "CheckoutActivity" to "Home"), strategy.m.c)
    }

    @Test
    fun finishedSpansFinishTheTransaction() {
        val child = a4_2()
        val waiting = y3_2(TransactionOptions(100L, true), x3_2(false, "ok"), CompositePerformanceCollector())
        // One span is already finished, and child has neither its flag nor a finish date.
        waiting.c.addAll(listOf(a4_2(true), child))
        MultiplexCallback(0, waiting).c(child)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a second of main-looper time, past the 100 ms idle timeout, the transaction is
        // still open because child has no finish date. The collector has still been told of child.
        assertNull(waiting.finished)
        assertEquals(listOf(child), waiting.q!!.ended)
        child.b = Date()
        MultiplexCallback(0, waiting).c(child)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Once child has a date, the same call lets the idle timeout finish the transaction with
        // the status "ok".
        assertEquals("ok", waiting.finished)
        val asked = y3_2(TransactionOptions(), x3_2(true, "cancelled"))
        MultiplexCallback(0, asked).c(child)
        // A transaction that already asked to finish ends at once with the asked status, without
        // idling the looper.
        assertEquals("cancelled", asked.finished)
    }
}
