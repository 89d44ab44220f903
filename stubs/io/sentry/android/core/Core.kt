// Stand-in for the monitoring SDK's Android integration: only the members this app calls.
package io.sentry.android.core

import android.app.Activity
import android.app.Dialog
import io.sentry.IScope
import io.sentry.SentryOptions
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

fun interface s0_2 {
    fun a(handled: Boolean)
}

fun interface y1_2 {
    fun a()
}

// The app's state: [i] whether it is in the background, null until known.
class l0_2 {
    var i: Boolean? = null

    companion object {
        val j = l0_2()
    }
}

// [f] the start time of the last session, 0 until known.
class g1 {
    val f = AtomicLong()
}

// Opens the feedback form on a shake: [j] the current activity, [h] the options once registered,
// [i] whether shake detection is on.
class FeedbackShakeIntegration(var j: WeakReference<Activity>? = null, var h: SentryOptions? = null, var i: Boolean = false) {
    private var form: Dialog? = null

    fun d(activity: Activity) = form?.let { it.isShowing && it.ownerActivity === activity } == true

    fun showForm(activity: Activity) {
        form = Dialog(activity).apply { setOwnerActivity(activity); setTitle("Feedback"); show() }
    }
}

object InternalSentrySdk {
    @Suppress("UNCHECKED_CAST")
    fun f(reference: AtomicReference<*>, scope: IScope) = (reference as AtomicReference<IScope>).set(scope)
}

object SentryAndroid {
    fun b(flag: AtomicBoolean, scope: IScope) {
        if (scope.getSession()?.f != null) flag.set(true)
    }
}
