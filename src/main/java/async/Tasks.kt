/*
 * Keeps a task's outcome for later readers. TaskCompletion stores the value or exception set on it
 * and calls each waiting listener. Each listener is handed the task as a PendingTask.
 */
package async

fun interface CompletionListener<T> {
    fun onComplete(task: PendingTask<T>)
}

interface PendingTask<T> {
    fun isSuccessful(): Boolean
    fun getException(): Exception?
    fun getResult(): T?
}

// A task completed by setResult or setException; each listener is called once it completes.
class TaskCompletion<T> : PendingTask<T> {
    private val listeners = ArrayList<CompletionListener<T>>()
    private var done = false
    private var result: T? = null
    private var exception: Exception? = null

    /**
     * Success needs completion with no exception, so setResult(null) counts as a success with a
     * null result.
     */
    override fun isSuccessful() = done && exception == null
    override fun getException() = exception
    override fun getResult() = result

    fun addListener(listener: CompletionListener<T>) {
        // A listener added after completion runs at once on the caller's thread. Before completion
        // it is queued until complete runs.
        if (done) listener.onComplete(this) else listeners.add(listener)
    }

    fun setResult(value: T?) = complete(value, null)
    fun setException(e: Exception) = complete(null, e)

    private fun complete(value: T?, e: Exception?) {
        result = value
        exception = e
        done = true
        // Listeners run on the completing thread, in the order they were added. Because the list
        // is cleared, a second completion overwrites the fields but does not call the earlier
        // listeners again.
        listeners.forEach { it.onComplete(this) }
        listeners.clear()
    }
}
