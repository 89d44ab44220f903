/*
 * Checks more MultiplexCallback kinds. Kind 0 forwards key-event replies and opens the shake
 * feedback form. Kinds 11, 16, 0 and 17 return values from e(), including the breadcrumb queue
 * built under a cache directory.
 */
package app.dispatch

import android.util.Log
import com.babultech.pos_app.MainActivity
import io.sentry.SentryOptions
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.l0_2
import io.sentry.android.core.s0_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.cache.a_2
import io.sentry.cache.tape.b_2
import io.sentry.cache.tape.d_2
import io.sentry.e3_2
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LazyTest {
    @Test
    fun keyRepliesAndShakes() {
        val got = ArrayList<Boolean>()
        // Two kind 0 layers wrap a recorder of booleans; each reply should reach it as exactly one
        // boolean.
        val key = MultiplexCallback(0, MultiplexCallback(0, s0_2 { got.add(it) }))
        listOf(JSONObject("{\"handled\":true}"), JSONObject("{\"handled\":false}"), null, JSONObject()).forEach(key::reply)
        // Only an explicit "handled": true counts as true. false, null and an object without the
        // key all give false.
        assertEquals(listOf(true, false, false, false), got)
        // Exactly one of the four replies is expected to be logged under KeyEventChannel.
        assertEquals(1, ShadowLog.getLogsForTag("KeyEventChannel").size)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shake = FeedbackShakeIntegration(WeakReference(activity), SentryOptions(), true)
        // While l0_2.j.i is true, a() is expected to show no dialog.
        l0_2.j.i = true
        MultiplexCallback(0, shake).a()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        l0_2.j.i = null
        MultiplexCallback(0, shake).a()
        MultiplexCallback(0, shake).a()
        // After clearing it, two calls still show only one dialog, and d(activity) reports true.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(shake.d(activity))
    }

    @Test
    fun lazyValues() {
        val held = e3_2()
        // Kind 11 returns its payload itself.
        assertSame(held, MultiplexCallback(11, held).e())
        val options = SentryOptions()
        // Kind 16 returns the options' own serializer instance.
        assertSame(options.getSerializer(), MultiplexCallback(16, a_2(options)).e())
        assertEquals(false, MultiplexCallback(0, options.getLogger()).e())

        val dir = Files.createTempDirectory("cache").toFile()
        val file = File(dir, ".scope-cache/breadcrumbs.json")
        // Builds a new observer on each call, so each call reads the file as it stands at that
        // moment.
        val queue = { o: SentryOptions -> MultiplexCallback(17, PersistingScopeObserver(o)).e() }
        // With a cache directory the result is a d_2, and the breadcrumbs file is left non-empty.
        assertTrue(queue(SentryOptions(dir.path)) is d_2 && file.length() > 0)
        file.writeText("no queue")
        // A file holding other text is rewritten, and a d_2 still results.
        assertTrue(queue(SentryOptions(dir.path)) is d_2 && file.readText() != "no queue")
        // Options without a cache directory give a b_2.
        assertTrue(queue(options) is b_2<*>)
        file.delete()
        // Makes a directory at the file's own path so it cannot be opened as a file; a b_2 is
        // expected then.
        File(file, "x").apply { parentFile!!.mkdirs(); createNewFile() }
        assertTrue(queue(SentryOptions(dir.path)) is b_2<*>)
        // The builds leave exactly three Sentry log lines: two INFO, then one ERROR.
        assertEquals(listOf(Log.INFO, Log.INFO, Log.ERROR), ShadowLog.getLogsForTag("Sentry").map { it.type })
    }
}
