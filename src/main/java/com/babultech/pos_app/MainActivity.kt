package com.babultech.pos_app

import android.app.Activity
import android.os.Bundle
import app.dispatch.MultiplexCallback
import io.flutter.plugin.common.MethodChannel

// The app's start: its channel's calls from the Dart side go to a MultiplexCallback.
class MainActivity : Activity() {
    val channel = MethodChannel("app/restart")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel has no handler until here; kind 0 with this activity answers its calls.
        channel.setMethodCallHandler(MultiplexCallback(0, this))
    }
}
