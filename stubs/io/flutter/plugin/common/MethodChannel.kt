// Stand-in for Flutter's embedding, which no registry here serves; the Dart side is in-process.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** What Android sent the Dart side. */
    val receivedByDart = mutableListOf<Pair<String, MethodCall>>()

    /** The Dart side calls [method] on [channel]: the answer, or [NOT_IMPLEMENTED]. */
    fun send(channel: String, method: String, arguments: Any?): Any? {
        var answer: Any? = NOT_IMPLEMENTED
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = NOT_IMPLEMENTED }
        })
        return answer
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.receivedByDart += name to MethodCall(method, arguments)
    }
}
