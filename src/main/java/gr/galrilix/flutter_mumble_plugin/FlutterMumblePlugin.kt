/*
 * Bridges Flutter to a Mumble client: calls on one method channel drive a JumbleWrapper, and five
 * event channels report connection, self-mute, self-deafen, own talking state and the list of
 * talking users. An observer turns wrapper callbacks into pushes on those event handlers. Results
 * for @initialize and the microphone prompt are stored and answered later, from onConnected or
 * onRequestPermissionsResult. onAttachedToEngine must run before any call, and @initialize must
 * come before the other commands, which answer no_connection_made while no wrapper exists.
 */
package gr.galrilix.flutter_mumble_plugin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.morlunk.jumble.model.IUser
import com.morlunk.jumble.model.TalkState
import com.morlunk.jumble.util.JumbleException
import com.morlunk.jumble.util.JumbleObserver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

class FlutterMumblePlugin: FlutterPlugin, ActivityAware, RequestPermissionsResultListener, MethodCallHandler {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  private var jumble: JumbleWrapper? = null
  private lateinit var context: Context

  /**
   * Held until the observer's onConnected answers it, or answered at once when a wrapper already
   * exists.
   */
  private var initializeResult: Result? = null
  /**
   * Held while the system permission prompt is open, then answered in onRequestPermissionsResult.
   */
  private var microphonePermResult: Result? = null

  /**
   * Weak, so the plugin does not keep the activity binding alive. It is set only in
   * onAttachedToActivity, which must have run before a permission prompt can be shown.
   */
  private lateinit var activityBinding: WeakReference<ActivityPluginBinding>

  /**
   * Registered with the wrapper in initialize; it turns the wrapper's callbacks into pushes on the
   * event handlers below.
   */
  private val mumbleObserver = object : JumbleObserver() {
    override fun onConnected() {
      initializeResult?.success(null)
      initializeResult = null

      _isConnectedHandler.push(true)
    }

    // Nobody can be heard after a disconnect, so listeners receive an empty talkers list.
    override fun onDisconnected(e: JumbleException?) {
      _isConnectedHandler.push(false)
      talkingUsers.clear()
      _talkingUsersHandler.push(talkingUsers)
    }

    override fun onUserStateUpdated(user: IUser?) {
      if (user == null) return

      // Only the local user's changes feed the mute and deafen streams, matched by name against
      // the wrapper's username.
      if (jumble?.username == user.name) {
        _isMutedHandler.push(user.isSelfMuted)
        _isDeafenedHandler.push(user.isSelfDeafened)
      }
    }

    override fun onUserTalkStateUpdated(user: IUser?) {
      if (user == null) return

      if (jumble?.username == user.name) _talkStateHandler.push(user.talkState == TalkState.TALKING)
      // A name is added on TALKING and removed on any other talk state.
      if (user.talkState == TalkState.TALKING) {
        talkingUsers.add(user.name)
      } else {
        talkingUsers.remove(user.name)
      }
      _talkingUsersHandler.push(talkingUsers)
    }
  }
  /**
   * Each handler is built with pushLastValueOnListen true, so a Dart listener that subscribes late
   * still gets the latest value at once.
   */
  private val _isMutedHandler = EventStreamHandler<Boolean>(true)
  private val _isDeafenedHandler = EventStreamHandler<Boolean>(true)
  private val _talkingUsersHandler = EventStreamHandler<List<String>>(true)
  private val _isConnectedHandler = EventStreamHandler<Boolean>(true)
  private val _talkStateHandler = EventStreamHandler<Boolean>(true)

  /**
   * Names of users currently talking. The observer changes this list, and disconnect and dispose
   * clear it.
   */
  private val talkingUsers = mutableListOf<String>()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gr.galrilix.mumble/plugin")
    channel.setMethodCallHandler(this)
    // The application context, not an activity, is kept for building the wrapper and for
    // permission checks.
    context = flutterPluginBinding.applicationContext

    val _isMutedStream = EventChannel(flutterPluginBinding.binaryMessenger, "gr.galrilix.mumble/isMutedStream")
    _isMutedStream.setStreamHandler(_isMutedHandler)

    val _isDeafenedStream = EventChannel(flutterPluginBinding.binaryMessenger, "gr.galrilix.mumble/isDeafenedStream")
    val _talkingUsersStream = EventChannel(flutterPluginBinding.binaryMessenger, "gr.galrilix.mumble/talkingUsersStream")
    val _isConnectedStream = EventChannel(flutterPluginBinding.binaryMessenger, "gr.galrilix.mumble/isConnectedStream")
    val _talkStateStream = EventChannel(flutterPluginBinding.binaryMessenger, "gr.galrilix.mumble/talkStateStream")

    _isDeafenedStream.setStreamHandler(_isDeafenedHandler)
    _talkingUsersStream.setStreamHandler(_talkingUsersHandler)
    _isConnectedStream.setStreamHandler(_isConnectedHandler)
    _talkStateStream.setStreamHandler(_talkStateHandler)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "@initialize" -> {
        initializeResult = result
        // If Dart leaves out server, port or username, the !! operator throws.
        val server = call.argument<String>("server")!!
        val port = call.argument<Int>("port")!!
        val username = call.argument<String>("username")!!

        // The Result is not answered here; onConnected answers it once the server connection is
        // up.
        initialize(server, port, username)
      }
      "@joinChannel" -> joinChannel(call.arguments as String, result)
      "@setTalkState" -> setTalkState(call.arguments as Boolean, result)
      "@muteSelf" -> muteSelf(call.arguments as Boolean, result)
      "@deafenSelf" -> deafenSelf(call.arguments as Boolean, result)
      "@requestMicrophonePermission" -> {
        microphonePermResult = result
        requestMicrophonePermission()
      }
      "@reconnect" -> reconnect(result)
      "@disconnect" -> disconnect(result)
      "@captureMicrophone" -> captureMicrophone(result)
      "@releaseMicrophone" -> releaseMicrophone(result)
      "@dispose" -> dispose(result)
    }
  }

  fun initialize(server: String, port: Int, username: String) {
    // A second @initialize while a wrapper exists ignores the new arguments and succeeds at once,
    // so switching servers needs @dispose first.
    if (jumble == null) {
      val wrapper = JumbleWrapper(server, port, username, context)

      wrapper.start()
      wrapper.addObserver(mumbleObserver)
      jumble = wrapper
    } else {
      initializeResult?.success(null)
      initializeResult = null
    }
  }

  /**
   * When no wrapper exists, answers the call with no_connection_made and returns true, so the
   * caller returns without using the Result again.
   */
  fun shouldExitEarly(result: Result): Boolean {
    if (jumble == null) {
      result.error("no_connection_made", null, null)
      return true
    }
    return false
  }

  fun requestMicrophonePermission() {
    // Permission is already granted, so the call answers true without showing a prompt.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      microphonePermResult?.success(true)
      microphonePermResult = null
      return
    }

    // From API 23 the activity shows the system prompt, and the answer arrives in
    // onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      activityBinding.get()?.activity?.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), microphoneRequestCode)
    } else {
      microphonePermResult?.success(true)
      microphonePermResult = null
    }
  }

  /**
   * This and the commands below succeed as soon as the request is handed to the wrapper; they do
   * not wait for the server to confirm it.
   */
  fun joinChannel(channel: String, result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.joinChannel(channel)

    result.success(null)
  }

  fun setTalkState(on: Boolean, result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.setTalkState(on)

    result.success(null)
  }

  fun muteSelf(mute: Boolean, result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.muteSelf(mute)

    result.success(null)
  }

  fun deafenSelf(deafen: Boolean, result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.deafenSelf(deafen)

    result.success(null)
  }

  fun reconnect(result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.reconnect()

    result.success(null)
  }

  fun disconnect(result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.disconnect()

    result.success(null)
  }

  fun dispose(result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.dispose()
    jumble = null

    _isConnectedHandler.push(false)
    talkingUsers.clear()
    _talkingUsersHandler.push(talkingUsers)

    result.success(null)
  }

  fun captureMicrophone(result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.captureMicrophone()

    result.success(null)
  }

  fun releaseMicrophone(result: Result) {
    if (shouldExitEarly(result)) return
    jumble?.releaseMicrophone()

    result.success(null)
  }

  /**
   * Only the method handler is removed; the event channels keep their handlers.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    jumble?.dispose()
    jumble = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Also reached through onReattachedToActivityForConfigChanges, which registers the plugin as a
    // listener on the new binding.
    activityBinding = WeakReference(binding)
    binding.addRequestPermissionsResultListener(this)
  }

  override fun onDetachedFromActivity() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
    // Returns true only for microphoneRequestCode, leaving other permission results to other
    // listeners.
    if (requestCode == microphoneRequestCode) {
      // An interrupted permission request delivers empty results
      microphonePermResult?.success(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      microphonePermResult = null
      return true
    } else {
      return false
    }
  }

  companion object {
    /**
     * Pairs the prompt sent in requestMicrophonePermission with its answer in
     * onRequestPermissionsResult.
     */
    @JvmStatic val microphoneRequestCode = 4468281
  }
}
