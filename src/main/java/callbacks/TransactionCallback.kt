package callbacks

import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.android.core.internal.gestures.g_2

// Kind 3 binds [payload] to a scope with no transaction; kind 6 unbinds the gesture's own one.
class TransactionCallback(val kind: Int, val payload: Any?, val scope: IScope) : Scope.IWithTransaction {
    override fun accept(transaction: ITransaction?) {
        when (kind) {
            // Kind 3 leaves alone a transaction the scope already has.
            3 -> if (transaction == null) scope.setTransaction(payload as ITransaction)
            // Identity check: clears only while the scope holds this gesture's transaction.
            6 -> if (transaction === (payload as g_2).transaction) scope.setTransaction(null)
        }
    }
}
