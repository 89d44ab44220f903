// Stand-in for the Flutter engine's method channel: only what this app calls; the host delivers calls.
package io.flutter.plugin.common

class MethodCall(val method: String)

/**
 * Flutter's also needs a BinaryMessenger.
 */
class MethodChannel(val name: String) {
    fun interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    var handler: MethodCallHandler? = null
        private set

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        this.handler = handler
    }
}
