/*
 * Wraps a bound Jumble voice service for one server connection. start() binds the service, and
 * when the binding arrives the connection callback stores the service, queues an observer that
 * saves the server certificate and retries after a failed TLS handshake, registers every queued
 * observer and sends the connect intent built by _start(). The other methods act on the stored
 * service and return without effect while it is null, so calls made before binding completes or
 * after dispose do nothing. Observers added before binding wait in _observers until the service
 * connects, and disconnection or dispose unregisters and clears them.
 */
package gr.galrilix.flutter_mumble_plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.IBinder
import com.morlunk.jumble.JumbleService
import com.morlunk.jumble.model.Server
import com.morlunk.jumble.util.IJumbleObserver
import com.morlunk.jumble.util.JumbleObserver
import java.security.cert.X509Certificate

class JumbleWrapper(private val host: String, private val port: Int, val username: String, private val context: Context) {

    /**
     * Set only while bound: null before the first onServiceConnected and after
     * onServiceDisconnected or dispose.
     */
    private var _mumble: JumbleService? = null
    private lateinit var _server: Server

    /**
     * Kept so that observers added before binding can be registered later, and so that all of them
     * can be unregistered on teardown.
     */
    private val _observers: MutableList<IJumbleObserver> = mutableListOf()

    private val mumbleServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The binder is cast to Jumble's binder type, so a binder of any other type throws
            // here.
            _mumble = (service as JumbleService.JumbleBinder).service as JumbleService
            // This runs on every connection, so each rebinding queues one more handshake observer.
            _observers.add(object: JumbleObserver() {
                override fun onTLSHandshakeFailed(chain: Array<X509Certificate>) {
                    try {
                        // Only the first certificate of the chain is stored, then _start sends a
                        // new connect request that reads the updated trust store; any failure
                        // while saving or restarting is dropped.
                        AppKeyStore.saveMumbleCert(context, host, chain[0])
                        _start()
                    } catch (ignored: Exception) {
                        // Ignored
                    }
                }
            })
            // Registers every queued observer, including the ones passed to addObserver before the
            // service was bound.
            for (element in _observers) { _mumble!!.registerObserver(element) }
            _start()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            _removeObservers()
            _mumble = null
        }
    }

    private fun _removeObservers() {
        // Removes from the end until the list is empty; with no service bound the list is still
        // cleared, just without unregistering.
        while(_observers.isNotEmpty()) {
            _mumble?.unregisterObserver(_observers.removeAt(_observers.size-1))
        }
    }

    internal fun _start() {
        // Rebuilt on each call, so every connect request carries the host, port and username given
        // to the constructor.
        _server = Server(0, "Rideway", host, port, username, "")
        val connectIntent = Intent(context, JumbleService::class.java)
        connectIntent.putExtra("server", _server)
        connectIntent.putExtra("trust_store_password", "")
        connectIntent.putExtra("trust_store_format", "BKS")
        // Points at the app key store, the same store that the handshake observer writes
        // certificates to.
        connectIntent.putExtra("trust_store", AppKeyStore.keyStorePath(context))
        connectIntent.putExtra("access_tokens", ArrayList<String>())

        try {
            // If the package lookup fails, the client_name extra is left out and the connect
            // request is still sent.
            connectIntent.putExtra("client_name", context.packageName + " " + context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        connectIntent.putExtra("audio_source", MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        connectIntent.putExtra("audio_stream", AudioManager.STREAM_MUSIC)
        connectIntent.putExtra("input_frequency", 48000)
        connectIntent.putExtra("input_quality", 40000)
        connectIntent.putExtra("frames_per_packet", 4)
        connectIntent.putExtra("amplitude_boost", 2.75f)
        connectIntent.putExtra("use_opus", true)
        connectIntent.putExtra("half_duplex", false)
        connectIntent.putExtra("enable_preprocessor", true)
        connectIntent.putExtra("force_tcp", false)
        connectIntent.putExtra("transmit_mode", 1)
        connectIntent.putExtra("auto_reconnect", false)
        connectIntent.action = "com.morlunk.jumble.CONNECT"
        // The actual connection starts only here, through the CONNECT action; binding by itself
        // does not connect.
        context.startService(connectIntent)
    }

    fun start() {
        // BIND_AUTO_CREATE creates the service if it is not running; the connection is made later,
        // in onServiceConnected.
        context.bindService(Intent(context, JumbleService::class.java), mumbleServiceConnection, Context.BIND_AUTO_CREATE)
    }

    fun reconnect() {
        try {
            _mumble?.connect()
        } catch (_: Exception) { }
    }

    fun disconnect() {
        try {
            _mumble?.disconnect()
        } catch (_: Exception) { }
    }

    fun dispose() {
        try {
            // Observers are unregistered only while a service is bound; the stop and unbind steps
            // below run in either case.
            _mumble?.let {
                it.disconnect()
                _removeObservers()
            }
            context.stopService(Intent(context, JumbleService::class.java))
            _mumble = null
            // One catch covers every step, so if any step throws, the steps after it are skipped
            // without notice.
            context.unbindService(mumbleServiceConnection)
        } catch (ignored: Exception) {}
    }

    fun joinChannel(channel: String) {
        try {
            val mumble = _mumble ?: return
            // Searches only the direct subchannels of the root by exact name and takes the first
            // match; if nothing matches, nothing happens.
            val jchannel = mumble.session.rootChannel.subchannels.find { it.name == channel}
            jchannel?.let { mumble.session.joinChannel(it.id) }
        } catch (e: Exception) {}
    }

    fun setTalkState(talk: Boolean) {
        val mumble = _mumble ?: return
        try { mumble.session.setTalkingState(talk) } catch (ignored: Exception) {}
    }

    fun muteSelf(mute: Boolean) {
        val mumble = _mumble ?: return
        // Changes only the mute flag and passes the current deafen state back unchanged.
        try { mumble.session.setSelfMuteDeafState(mute, mumble.session.sessionUser.isSelfDeafened) } catch (ignored: Exception) {}
    }

    fun deafenSelf(deaf: Boolean) {
        val mumble = _mumble ?: return
        // Mute is given the same value as deafen, so deafening also mutes and undeafening also
        // unmutes.
        try { mumble.session.setSelfMuteDeafState(deaf, deaf) } catch (ignored: Exception) {}
    }

    fun releaseMicrophone() {
        val mumble = _mumble ?: return
        try {
            mumble.audioHandler.stopRecording()
        } catch (ignored: Exception) {}
    }

    fun captureMicrophone() {
        val mumble = _mumble ?: return
        try {
            mumble.audioHandler.startRecording()
        } catch (ignored: Exception) {}
    }

    fun addObserver(observer: IJumbleObserver) {
        try {
            // Added to the list first so that it is registered on the next connection if no
            // service is bound yet; if registering throws, it is removed again.
            _observers.add(observer)
            _mumble?.registerObserver(observer)
        } catch (ignored: Exception) {
            _observers.remove(observer)
        }
    }

    fun removeObserver(observer: IJumbleObserver) {
        _observers.remove(observer)
        _mumble?.unregisterObserver(observer)
    }
}
