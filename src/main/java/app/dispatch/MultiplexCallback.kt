/*
 * Routes many unrelated callbacks through one class: the integer kind fixed at construction picks
 * the branch, and the payload is cast to whatever object that branch needs. Each interface method
 * is a separate entry point that its own caller invokes: key-event replies, shake handling, Sentry
 * scope, span and cache callbacks, a Flutter method channel, event-store work, a factory, an HTTP
 * upload and task completion. The instance holds only kind and payload, so any shared state lives
 * in the payload, and a kind paired with the wrong payload fails with a ClassCastException at the
 * first cast. send posts a gzip-compressed JSON batch and turns connection and encoding failures
 * into status codes instead of throwing.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Process
import android.util.Log

import async.CompletionListener
import async.PendingTask
import backend.HttpBackend
import callbacks.TransactionCallback
import codec.EncodeFailure
import com.babultech.pos_app.MainActivity
import guard.GuardedSection

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.sentry.CompositePerformanceCollector
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.Session
import io.sentry.TransactionOptions
import io.sentry.a4_2
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.InternalSentrySdk
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.g1
import io.sentry.android.core.l0_2
import io.sentry.android.core.s0_2
import io.sentry.android.core.y1_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.d4_2
import io.sentry.e3_2
import io.sentry.g2_2
import io.sentry.protocol.SentryId
import io.sentry.x3_2
import io.sentry.y3_2

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import json.JsonEncoderConfig
import json.JsonEncoderContext

import kotlin.jvm.internal.Ref.ObjectRef

import messaging.ReplyHandler
import model.BatchedRequest
import model.UploadReply
import net.SendResponse

import org.json.JSONException
import org.json.JSONObject

import persistence.EventStore
import plugin.PluginRecord
import plugin.PluginValue
import plugin.TaskReply
import query.ContextsQuery
import refs.BooleanBox
import scheduling.UploadScheduler
import support.BreadcrumbConverter
import support.HttpRequest
import upload.Uploader
import work.IntentWakeLocks
import work.PendingBroadcast
import work.RescheduleJob

// One callback class for many small tasks; [kind] selects what is done with [payload].
class MultiplexCallback(val kind: Int, val payload: Any?) : InstanceFactory<Any?>, ReplyHandler<Any?>,
    CompletionListener<Any?>, MethodChannel.MethodCallHandler, d4_2, ScopeCallback, y1_2, io.sentry.util.f<Any?>,
    Scope.IWithPropagationContext, GuardedSection<Any?> {

    /**
     * The payload is another MultiplexCallback, and the listener is that inner instance's payload.
     * handled starts false, so a null message counts as unhandled.
     */
    override fun reply(obj: Any?) {
        val outer = payload as MultiplexCallback
        var handled = false
        if (obj != null)
          try {
            val json = obj as JSONObject
            // getBoolean throws JSONException when the key is missing or is not a boolean. That
            // only logs and leaves handled false. A message that is not a JSONObject is not caught
            // here.
            handled = json.getBoolean("handled")
          } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
          }
        // The listener is always told, so a failed parse still reports the event, as unhandled.
        val listener: s0_2 = outer.payload as s0_2
        listener.a(handled)
    }

    /**
     * Posts work only when all of these hold: the weak reference still yields an activity, h is
     * non-null, i is true, d(activity) is false, and the app is not known to be in the background.
     */
    override fun a() {
        val feedbackShakeIntegration: FeedbackShakeIntegration = payload as FeedbackShakeIntegration
        val reference = feedbackShakeIntegration.j
        val activity: Activity? = if (reference != null) reference.get() else null
        // A null value is treated like false, so only an explicit true blocks the post.
        val isInBackground: Boolean? = l0_2.j.i
        if (activity != null && feedbackShakeIntegration.h != null && feedbackShakeIntegration.i &&
          !feedbackShakeIntegration.d(activity) && isInBackground != true)
          // The work moves to the activity's UI thread as a kind-12 runnable that carries both the
          // integration and the activity.
          activity.runOnUiThread(MultiplexRunnable(12, feedbackShakeIntegration, activity))
    }

    override fun accept(context: PropagationContext) {
        // The scope's propagation context is replaced with a newly constructed PropagationContext.
        val scope: IScope = payload as IScope
        scope.setPropagationContext(PropagationContext())
    }

    /**
     * Kind 28 resets dropped-event bookkeeping in the uploader's store. Every other kind
     * reschedules delivery contexts. Both return null.
     */
    override fun execute(): Any? = when (kind) {
        28 -> {
          val eventStore: EventStore = (payload as Uploader).eventStore
          val database: SQLiteDatabase = eventStore.getDatabase()
          // Both statements run in one transaction, so the delete and the timestamp update land
          // together. If either throws, endTransaction runs without setTransactionSuccessful and
          // both are rolled back.
          database.beginTransaction()
          try {
            database.compileStatement("DELETE FROM log_event_dropped").execute()
            database.compileStatement(
              "UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.getTime()
            ).execute()
            database.setTransactionSuccessful()
          } finally {
            database.endTransaction()
          }
          null
        }
        else -> {
          val rescheduleJob: RescheduleJob = payload as RescheduleJob
          // Each context the query returns is scheduled with arguments 1 and false. An empty
          // result schedules nothing.
          for (deliveryContext in rescheduleJob.eventStore.inTransaction(ContextsQuery())) {
            val scheduler: UploadScheduler = rescheduleJob.scheduler
            scheduler.schedule(deliveryContext, 1, false)
          }
          null
        }
    }

    /**
     * The collector is told about the span first, if one is set. When the options' g is non-null
     * and f is true, the method returns early at the first child in c whose f is false and whose b
     * is null. Only when no such child remains does l() run.
     */
    override fun c(span: a4_2) {
        val tracer: y3_2 = payload as y3_2
        val compositePerformanceCollector: CompositePerformanceCollector? = tracer.q
        compositePerformanceCollector?.d(span)
        val finishStatus: x3_2 = tracer.f
        val transactionOptions: TransactionOptions = tracer.r
        if (transactionOptions.g != null) {
            if (transactionOptions.f) {
              val iterator = tracer.c.listIterator()
              while (iterator.hasNext()) {
                val child: a4_2 = iterator.next()
                if (!child.f && child.b == null)
                  return
              }
            }
            tracer.l()
            return
        }
        // This path is reached only when g is null. The tracer's t runs with b only if the finish
        // status's a is set.
        if (finishStatus.a) {
            tracer.t(finishStatus.b, null)
        }
    }

    /**
     * Returns the stored payload unchanged, so every call yields the same object.
     */
    override fun create(container: InstanceContainer): Any? = payload

    /**
     * Kind 11 returns the payload and kind 16 returns the serializer of f. Kind 17 builds the
     * breadcrumb queue for the scope cache. Any other kind goes through g_2.e with a class name
     * and the payload as logger.
     */
    override fun e(): Any? = when (kind) {
        11 -> payload as e3_2
        16 -> (payload as io.sentry.cache.a_2).f.getSerializer()
        17 -> {
          val persistingScopeObserver: PersistingScopeObserver = payload as PersistingScopeObserver
          val options: SentryOptions = persistingScopeObserver.a
          val cacheDir: File? = io.sentry.cache.b_2.b(".scope-cache", options)
          val queue: io.sentry.cache.tape.f<*>
          // With no cache directory, an io.sentry.cache.tape.b_2 instance is used instead of a
          // file-based queue, and the event is logged at INFO.
          if (cacheDir == null) {
            options.getLogger().t(SentryLevel.INFO, "Cache dir is not set, cannot store in scope cache")
            queue = io.sentry.cache.tape.b_2<Any?>()
          } else {
            val breadcrumbsFile = File(cacheDir, "breadcrumbs.json")
            val fileQueue: io.sentry.cache.tape.i_2 = try {
              val maxBreadcrumbs = options.getMaxBreadcrumbs()
              val randomAccessFile: RandomAccessFile = io.sentry.cache.tape.i_2.x(breadcrumbsFile, false)
              // If the queue constructor throws, the RandomAccessFile that x opened is closed
              // before rethrowing, so its handle does not stay open.
              try {
                io.sentry.cache.tape.i_2(breadcrumbsFile, randomAccessFile, maxBreadcrumbs, false)
              } catch (e: Throwable) {
                randomAccessFile.close()
                throw e
              }
            } catch (e: IOException) {
              // Delete the file and try once more.
              try {
                // The retry deletes breadcrumbs.json and opens it again with the same
                // close-on-failure guard.
                breadcrumbsFile.delete()
                val maxBreadcrumbs = options.getMaxBreadcrumbs()
                val randomAccessFile: RandomAccessFile = io.sentry.cache.tape.i_2.x(breadcrumbsFile, false)
                try {
                  io.sentry.cache.tape.i_2(breadcrumbsFile, randomAccessFile, maxBreadcrumbs, false)
                } catch (e1: Throwable) {
                  randomAccessFile.close()
                  throw e1
                }
              } catch (e1: IOException) {
                options.getLogger().H(SentryLevel.ERROR, "Failed to create breadcrumbs queue", e1)
                // A second IOException returns b_2 straight from e(), so this result is not
                // wrapped with the converter.
                return io.sentry.cache.tape.b_2<Any?>()
              }
            }
            val converter = BreadcrumbConverter(persistingScopeObserver)
            // The file queue is wrapped together with a converter built from the observer.
            queue = io.sentry.cache.tape.d_2(fileQueue, converter)
          }
          queue
        }
        else -> io.sentry.util.g_2.e("androidx.core.app.FrameMetricsAggregator", payload as ILogger)
    }

    @Throws(IOException::class)
    fun send(request: HttpRequest): SendResponse {
      // The payload is the backend. It supplies the read timeout and the JSON encoder
      // configuration.
      val backend: HttpBackend = payload as HttpBackend
      val url: URL = request.url
      val logTag: String = io.sentry.config.a_2.w("CctTransportBackend")
      // The message is built only when that tag logs at info.
      if (Log.isLoggable(logTag, Log.INFO)) {
        val stringBuilder = StringBuilder()
        stringBuilder.append("Making request to: ")
        stringBuilder.append(url)
        Log.i(logTag, stringBuilder.toString())
      }
      val httpURLConnection = url.openConnection() as HttpURLConnection
      // The connect timeout is fixed at 30000 ms, while the read timeout comes from the backend.
      httpURLConnection.setConnectTimeout(30000)
      httpURLConnection.setReadTimeout(backend.readTimeout)
      httpURLConnection.setDoOutput(true)
      // Redirects are not followed automatically, so 301, 302 and 307 come back to the caller with
      // their Location.
      httpURLConnection.setInstanceFollowRedirects(false)
      httpURLConnection.setRequestMethod("POST")
      httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
      httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
      httpURLConnection.setRequestProperty("Content-Type", "application/json")
      httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
      val apiKey: String? = request.apiKey
      if (apiKey != null)
        // The API key header is sent only when the request has a key.
        httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
      try {
        // Both use blocks close the gzip stream and then the output stream, which completes the
        // compressed body before getResponseCode reads the reply.
        httpURLConnection.getOutputStream().use { outputStream ->
          GZIPOutputStream(outputStream).use { gZIPOutputStream ->
            val batchedRequest: BatchedRequest = request.body
            val bufferedWriter = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
            val config: JsonEncoderConfig = backend.encoder.config
            val encoderContext = JsonEncoderContext(
              bufferedWriter, config.objectEncoders, config.valueEncoders, config.fallbackEncoder,
              config.ignoreNullValues
            )
            encoderContext.encode(batchedRequest)
            encoderContext.finish()
            // The BufferedWriter is never closed itself, so this flush is what pushes its buffered
            // JSON into the gzip stream before that stream closes.
            encoderContext.writer.flush()
          }
        }
      } catch (e: ConnectException) {
        io.sentry.config.a_2.k("CctTransportBackend", "Couldn't open connection, returning with 500", e)
        return SendResponse(500, null, 0L)
      } catch (e: UnknownHostException) {
        io.sentry.config.a_2.k("CctTransportBackend", "Couldn't open connection, returning with 500", e)
        return SendResponse(500, null, 0L)
      } catch (e: EncodeFailure) {
        io.sentry.config.a_2.k("CctTransportBackend", "Couldn't encode request, returning with 400", e)
        return SendResponse(400, null, 0L)
      } catch (e: IOException) {
        io.sentry.config.a_2.k("CctTransportBackend", "Couldn't encode request, returning with 400", e)
        return SendResponse(400, null, 0L)
      }
      val responseCode: Int = httpURLConnection.getResponseCode()
      if (Log.isLoggable(logTag, Log.INFO)) {
        Log.i(logTag, String.format("Status Code: %d", responseCode))
      }
      io.sentry.config.a_2.i("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"))
      io.sentry.config.a_2.i("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"))
      // Each of the three redirect codes returns a SendResponse carrying the Location header
      // parsed as a URL, with a wait of 0.
      if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
        val header: String? = httpURLConnection.getHeaderField("Location")
        val location = URL(header)
        return SendResponse(responseCode, location, 0L)
      }
      if (responseCode != 200)
        // Any other status that is not 200 returns without reading the body, with no URL and a
        // wait of 0.
        return SendResponse(responseCode, null, 0L)
      // For a 200 reply the body is gunzipped only when Content-Encoding is exactly "gzip", and
      // then parsed. For example, 200 with gzip returns (200, null, the reply's
      // nextRequestWaitMillis).
      return httpURLConnection.getInputStream().use { inputStream ->
        val responseStream: InputStream =
          if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream)
          else inputStream
        responseStream.use {
          val nextRequestWaitMillis: Long = UploadReply.parse(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
          SendResponse(responseCode, null, nextRequestWaitMillis)
        }
      }
    }

    /**
     * Only "restartApp" is handled. Other method names get no reply on result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val mainActivity: MainActivity = payload as MainActivity
        if (call.method == "restartApp") {
            // The success reply is sent first, because nothing after killProcess runs.
            result.success(null)
            // Relaunch the app in a fresh task, then end the current process.
            val intent: Intent = mainActivity.getPackageManager().getLaunchIntentForPackage(mainActivity.getPackageName())!!
            // The launch intent starts a new task and clears activities above the target, and
            // finishAffinity then closes this task's activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mainActivity.startActivity(intent)
            mainActivity.finishAffinity()
            // The current process is killed after the relaunch intent has been issued.
            Process.killProcess(Process.myPid())
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(scope: IScope) {
      // The kind chooses how the payload and the scope are combined. Several branches write into
      // the payload so that callers can read values out of the scope.
      when (kind) {
        6 -> {
          val transaction: ITransaction = payload as ITransaction
          scope.withTransaction(TransactionCallback(3, transaction, scope))
        }
        8 -> {
          InternalSentrySdk.f(payload as AtomicReference<*>, scope)
        }
        9 -> {
          val atomicLong: AtomicLong = (payload as g1).f
          // The timestamp is set at most once: after it is non-zero, later calls leave it alone. A
          // missing session or a null f keeps it at 0, so a later call can try again.
          if (atomicLong.get() == 0L) {
            val session: Session? = scope.getSession()
            if (session != null) {
              val date: Date? = session.f
              if (date != null)
                atomicLong.set(date.getTime())
            }
          }
        }
        10 -> {
          SentryAndroid.b(payload as AtomicBoolean, scope)
        }
        12 -> {
          val gestureListener: io.sentry.android.core.internal.gestures.g_2 =
            payload as io.sentry.android.core.internal.gestures.g_2
          scope.withTransaction(TransactionCallback(6, gestureListener, scope))
        }
        13 -> {
          val transactions: Array<ITransaction?> = payload as Array<ITransaction?>
          // The current transaction is returned through slot 0 of the caller's array, which must
          // have at least one element.
          transactions[0] = scope.getTransaction()
        }
        14 -> {
          val objectRef: ObjectRef<Any?> = payload as ObjectRef<Any?>
          // Copying into a new ArrayList means later changes to the scope do not alter the
          // captured list.
          objectRef.element = ArrayList(scope.getBreadcrumbs())
        }
        15 -> {
          val capture: io.sentry.android.replay.capture.d_2 = payload as io.sentry.android.replay.capture.n_2
          scope.setReplayId(capture.f())
          var screen: String? = scope.getScreen()
          if (screen != null) {
            // Keep only the simple name after the last '.'.
            val lastIndex: Int = screen.lastIndexOf('.', screen.length - 1)
            if (lastIndex != -1) {
              screen = screen.substring(lastIndex + 1, screen.length)
            }
          }
          val screenHolder: io.sentry.android.replay.capture.b_2 = capture.m
          // getAndSet swaps the value atomically. A change is recorded only when the old and new
          // values differ by equals, so null followed by null records nothing.
          val previous = screenHolder.a.getAndSet(screen)
          if (previous != screen) {
            val screenChange = io.sentry.android.replay.capture.a_2(previous, screen, screenHolder.c, 3)
            val strategy: io.sentry.android.replay.capture.d_2 = screenHolder.b
            val options: SentryOptions = strategy.a_3
            // When the thread checker's c() is true, the change is submitted to the strategy's
            // executor e. Otherwise it runs inline, and any Throwable is logged at ERROR instead
            // of escaping.
            if (options.getThreadChecker().c()) {
              strategy.e.submit(
                io.sentry.android.replay.util.i_2(
                  androidx.lifecycle.u_2(14, screenChange),
                  "CaptureStrategy.runInBackground"
                )
              )
            } else {
              try {
                screenChange.invoke()
              } catch (e: Throwable) {
                options.getLogger()
                  .H(SentryLevel.ERROR, "Failed to execute task CaptureStrategy.runInBackground", e)
              }
            }
          }
        }
        18 -> {
          val replayFlag: BooleanBox = payload as BooleanBox
          // The flag becomes true only when the scope's replay id equals SentryId.EMPTY_ID.
          replayFlag.value = scope.getReplayId() == SentryId.EMPTY_ID
        }
        else -> {
          val propagationContext: PropagationContext = payload as PropagationContext
          // Any unlisted kind passes the scope and the payload's propagation context to a g2_2
          // callback.
          scope.withPropagationContext(g2_2(scope, propagationContext, 1))
        }
      }
    }

    override fun onComplete(task: PendingTask<Any?>) {
      when (kind) {
        2 -> {
          val taskReply: TaskReply = payload as TaskReply
          // On success, every sub-kind inserts null at index 0 and replies with the whole list. On
          // failure, the task's exception is passed to fail.
          if (task.isSuccessful()) {
            when (taskReply.kind) {
              0 -> {
                taskReply.results.add(0, null)
                taskReply.reply.reply(taskReply.results)
              }
              1 -> {
                taskReply.results.add(0, null)
                taskReply.reply.reply(taskReply.results)
              }
              else -> {
                taskReply.results.add(0, null)
                taskReply.reply.reply(taskReply.results)
              }
            }
          } else {
            taskReply.fail(task.getException())
          }
        }
        3 -> {
          val taskReply: TaskReply = payload as TaskReply
          if (task.isSuccessful()) {
            // The result goes to index 0, and taskReply.kind decides the cast: 3 expects
            // PluginValue, 4 expects a List, and any other expects PluginRecord.
            val result: Any? = task.getResult()
            when (taskReply.kind) {
              3 -> {
                val value: PluginValue = result as PluginValue
                taskReply.results.add(0, value)
                taskReply.reply.reply(taskReply.results)
              }
              4 -> {
                val list: List<*> = result as List<*>
                taskReply.results.add(0, list)
                taskReply.reply.reply(taskReply.results)
              }
              else -> {
                val record: PluginRecord = result as PluginRecord
                taskReply.results.add(0, record)
                taskReply.reply.reply(taskReply.results)
              }
            }
          } else {
            taskReply.fail(task.getException())
          }
        }
        25 -> {
          // Releases the wake lock tied to this intent once the task completes, whatever its
          // outcome.
          IntentWakeLocks.release(payload as Intent)
        }
        26 -> {
          val pendingBroadcast: PendingBroadcast = payload as PendingBroadcast
          // The pending broadcast's completion is set to null regardless of whether the task
          // succeeded.
          pendingBroadcast.completion.setResult(null)
        }
        else -> {
          val scheduledFuture: ScheduledFuture<*> = payload as ScheduledFuture<*>
          // cancel(false) stops the scheduled future from starting but does not interrupt it if it
          // is already running.
          scheduledFuture.cancel(false)
        }
      }
    }

    // The second argument is not used; the third becomes the payload.
    constructor(kind: Int, ignored: Any?, payload: Any?) : this(kind, payload)
}
