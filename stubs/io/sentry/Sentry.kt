// Stand-in for the monitoring SDK's scope, options and tracing types: only the members this app calls.
package io.sentry

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.sentry.protocol.SentryId
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

enum class SentryLevel(val priority: Int) { INFO(Log.INFO), ERROR(Log.ERROR) }

interface ILogger {
    fun t(level: SentryLevel, message: String)
    fun H(level: SentryLevel, message: String, throwable: Throwable?)
}

fun interface IThreadChecker {
    fun c(): Boolean
}

class SentryOptions(val cacheDirPath: String? = null, private val serializer: Any = Any()) {
    private val logger = object : ILogger {
        override fun t(level: SentryLevel, message: String) { Log.println(level.priority, "Sentry", message) }
        override fun H(level: SentryLevel, message: String, throwable: Throwable?) =
            t(level, message + "\n" + Log.getStackTraceString(throwable))
    }

    fun getLogger(): ILogger = logger
    /**
     * Fixed here; Sentry defaults to 100 but lets it be set.
     */
    fun getMaxBreadcrumbs() = 100
    fun getSerializer() = serializer
    fun getThreadChecker() = IThreadChecker { Looper.getMainLooper().isCurrentThread }
}

class e3_2

class Session(val f: Date?)

class PropagationContext(val traceId: SentryId = SentryId())

interface ITransaction

fun interface ScopeCallback {
    fun run(scope: IScope)
}

interface IScope {
    fun setPropagationContext(context: PropagationContext)
    fun withPropagationContext(callback: Scope.IWithPropagationContext)
    fun withTransaction(callback: Scope.IWithTransaction)
    fun getTransaction(): ITransaction?
    fun setTransaction(transaction: ITransaction?)
    fun getSession(): Session?
    fun getBreadcrumbs(): MutableList<Any>
    fun getScreen(): String?
    fun getReplayId(): SentryId
    fun setReplayId(id: SentryId)
}

class Scope(private val session: Session? = null, private val screen: String? = null) : IScope {
    private var context = PropagationContext()
    private var transaction: ITransaction? = null
    private val breadcrumbs = ArrayList<Any>()
    private var replayId = SentryId.EMPTY_ID

    fun interface IWithPropagationContext {
        fun accept(context: PropagationContext)
    }

    fun interface IWithTransaction {
        fun accept(transaction: ITransaction?)
    }

    override fun setPropagationContext(context: PropagationContext) { this.context = context }
    override fun withPropagationContext(callback: IWithPropagationContext) = callback.accept(context)
    override fun withTransaction(callback: IWithTransaction) = callback.accept(transaction)
    override fun getTransaction() = transaction
    override fun setTransaction(transaction: ITransaction?) { this.transaction = transaction }
    override fun getSession() = session
    /**
     * Sentry returns a capped queue of Breadcrumb; this list takes anything and never drops.
     */
    override fun getBreadcrumbs() = breadcrumbs
    override fun getScreen() = screen
    override fun getReplayId() = replayId
    override fun setReplayId(id: SentryId) { replayId = id }
}

// Puts [context] on [scope] in place of the one it has.
class g2_2(val scope: IScope, val context: PropagationContext, val kind: Int) : Scope.IWithPropagationContext {
    override fun accept(context: PropagationContext) = scope.setPropagationContext(this.context)
}

// A span: [f] whether it finished, [b] its finish date.
class a4_2(var f: Boolean = false, var b: Date? = null)

fun interface d4_2 {
    fun c(span: a4_2)
}

// A finish status: [a] whether a finish was asked for, [b] the status asked for.
class x3_2(val a: Boolean, val b: String?)

// [g] the idle timeout in ms, or null; [f] whether to wait for the children.
class TransactionOptions(val g: Long? = null, val f: Boolean = false)

class CompositePerformanceCollector {
    val ended = ArrayList<a4_2>()
    fun d(span: a4_2) { ended.add(span) }
}

// A transaction: [q] its collector, [f] its finish status, [r] its options, [c] its child spans.
class y3_2(val r: TransactionOptions, val f: x3_2, val q: CompositePerformanceCollector? = null) : ITransaction {
    val c = CopyOnWriteArrayList<a4_2>()
    var finished: String? = null
        private set

    fun l() { Handler(Looper.getMainLooper()).postDelayed({ t(f.b, null) }, r.g!!) }

    fun t(status: String?, date: Date?) { finished = status }
}
