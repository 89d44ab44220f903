// Stand-in for androidx.lifecycle's runnable that invokes a change.
package androidx.lifecycle

class u_2(val kind: Int, val change: () -> Unit) : Runnable {
    override fun run() = change()
}
