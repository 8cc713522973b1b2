package gr.galrilix.flutter_mumble_plugin

import io.flutter.plugin.common.EventChannel

/**
 * Feeds one EventChannel. With pushLastValueOnListen, a new listener is sent the latest value as
 * soon as it subscribes; afterListen then runs, on every subscription.
 */
class EventStreamHandler<T>(
    private val pushLastValueOnListen: Boolean = false,
    private val afterListen: (() -> Unit)? = null
) : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private var lastValue: T? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        if (pushLastValueOnListen && lastValue != null) events.success(lastValue)
        afterListen?.invoke()
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun push(value: T) {
        sink?.success(value)
        // Kept even with no listener, so a later onListen can replay it.
        lastValue = value
    }

    fun pushError(code: String, message: String?) {
        sink?.error(code, message, null)
    }

    fun dispose() {
        sink?.endOfStream()
        sink = null
    }
}
