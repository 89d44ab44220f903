package app.dispatch

import com.babultech.pos_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: the app under Robolectric, its channel given a "restartApp" call as the engine would.
@RunWith(RobolectricTestRunner::class)
class RestartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The handler is called directly, as the engine would call it, and the reply is printed.
        activity.channel.handler!!.onMethodCall(MethodCall("restartApp"), MethodChannel.Result { println("reply: success $it") })
        // Prints the intent the activity started.
        println("started: " + shadowOf(activity).nextStartedActivity)
    }
}
