/*
 * Checks the handler MainActivity puts on its channel. A call of any other method gets no reply
 * and changes nothing. A "restartApp" call replies success with null, starts MainActivity again in
 * a new cleared task, finishes the activity and kills the process.
 */
package app.dispatch

import android.content.Intent
import android.os.Process
import com.babultech.pos_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class RestartTest {
    @Test
    fun restartAppRelaunchesTheAppAndEndsTheProcess() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val replies = ArrayList<Any?>()
        // The handler is set in onCreate, so setup() must run first or this is null.
        val handler = activity.channel.handler!!
        handler.onMethodCall(MethodCall("other"), MethodChannel.Result { replies.add(it) })
        // Unknown methods get no reply at all, not even an empty one.
        assertTrue(replies.isEmpty())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing || ShadowProcess.wasKilled(Process.myPid()))

        handler.onMethodCall(MethodCall("restartApp"), MethodChannel.Result { replies.add(it) })
        assertEquals(listOf(null), replies)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The flags are compared whole, so any extra flag on the intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.flags)
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(activity.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }
}
