// Stand-in for the Flutter engine's method channel: only what this app calls; the host delivers calls.
package io.flutter.plugin.common

class MethodCall(val a: String)

class MethodChannel(val name: String) {
    interface Result

    var handler: d_2? = null
        private set

    fun setMethodCallHandler(handler: d_2?) {
        this.handler = handler
    }
}

fun interface d_2 {
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
}

// The result the engine hands to a handler: c(value) sends value back as the success reply.
class a_2(private val success: (Any?) -> Unit) : MethodChannel.Result {
    fun c(value: Any?) = success(value)
}
