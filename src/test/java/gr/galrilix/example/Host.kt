package gr.galrilix.example

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's and Android's part for the plugins, under Robolectric, and no more: the
 * application context that serves their bindService and startService calls with real service
 * objects (Robolectric starts none by itself), the activity binding that hands the user's
 * permission answers to their listeners, and the messenger that carries the Dart side's calls.
 */
class Host(private val activity: Activity) : ContextWrapper(activity.applicationContext), ActivityPluginBinding {
    val messenger = BinaryMessenger()
    val services = mutableMapOf<String, Service>()

    /** How the user answers the permission requests. */
    var grantPermissions = true

    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    private val main = Handler(Looper.getMainLooper())
    private var answered: Any? = null

    /** As a Flutter app's engine attaches its plugins. */
    fun attach(plugin: FlutterPlugin) {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(this, messenger))
        (plugin as ActivityAware).onAttachedToActivity(this)
    }

    override fun getActivity() = activity

    override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners += listener
    }

    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        val binder = service(intent).onBind(intent)
        main.post { connection.onServiceConnected(intent.component, binder) }
        return true
    }

    override fun unbindService(connection: ServiceConnection) {}

    override fun startService(intent: Intent): ComponentName? {
        val service = service(intent)
        main.post { service.onStartCommand(intent, 0, 0) }
        return intent.component
    }

    override fun startForegroundService(intent: Intent) = startService(intent)

    override fun stopService(intent: Intent): Boolean {
        val service = services.remove(intent.component!!.className) ?: return false
        service.onDestroy()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun service(intent: Intent) = services.getOrPut(intent.component!!.className) {
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().get()
    }

    /** Sends a call from the Dart side and runs the main thread until it is answered. */
    fun call(channel: String, method: String, arguments: Any? = null, waitMs: Long = 10_000): Reply {
        val reply = Reply()
        messenger.send(channel, MethodCall(method, arguments), reply)
        run(waitMs) { reply.done }
        return reply
    }

    /** Subscribes to an event channel, as the Dart side does. */
    fun listen(channel: String, onEvent: (Any?) -> Unit = {}) = Events(onEvent).also { messenger.listen(channel, null, it) }

    /** Runs the main thread for up to ms, while the other threads work, until done. */
    fun run(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            answerPermissionRequest()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun answerPermissionRequest() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        val permissions = request.requestedPermissions
        if (grantPermissions) shadowOf(activity.application).grantPermissions(*permissions)
        val answer = if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        listeners.any { it.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { answer }) }
    }

    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null

        override fun success(result: Any?) {
            value = result
            done = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode
            value = errorMessage
            done = true
        }

        override fun notImplemented() = error("notImplemented", null, null)

        override fun toString() = if (!done) "no reply" else if (code == null) "success $value" else "error $code $value"
    }

    /** The events of one channel, as they came; lists are copied, since a plugin may change them later. */
    class Events(private val onEvent: (Any?) -> Unit) : EventChannel.EventSink {
        val values = mutableListOf<Any?>()

        override fun success(event: Any?) {
            val value = if (event is List<*>) event.toList() else event
            values += value
            onEvent(value)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("error $errorCode $errorMessage")

        override fun endOfStream() = success("end of stream")
    }
}
