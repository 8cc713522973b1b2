// Part of a small working replacement for the Jumble library (com.morlunk.jumble), which no
// registry serves: the Android service that connects to a Mumble server, on the action
// "com.morlunk.jumble.CONNECT" with the extras that the caller puts in, and calls its observers on
// the main thread.
package com.morlunk.jumble

import android.app.Service
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Binder
import android.os.IBinder
import com.morlunk.jumble.model.Server
import com.morlunk.jumble.util.IJumbleObserver
import java.io.File
import java.security.KeyStore
import kotlin.concurrent.thread

class JumbleService : Service() {
    private val observers = mutableListOf<IJumbleObserver>()
    private var connection: JumbleSession? = null
    private lateinit var connectIntent: Intent

    lateinit var audioHandler: AudioHandler
        private set

    /** The connection to the server; throws when there is none. */
    val session: JumbleSession get() = connection ?: throw IllegalStateException("Not connected")

    inner class JumbleBinder : Binder() {
        val service: JumbleService get() = this@JumbleService
    }

    override fun onBind(intent: Intent?): IBinder = JumbleBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CONNECT) {
            connectIntent = intent
            connect()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disconnect()
        if (::audioHandler.isInitialized) audioHandler.stopRecording()
    }

    fun registerObserver(observer: IJumbleObserver) {
        observers += observer
    }

    fun unregisterObserver(observer: IJumbleObserver) {
        observers -= observer
    }

    /** Connects anew with the last connect intent's settings, dropping any connection first. */
    @Suppress("DEPRECATION")
    fun connect() {
        val intent = connectIntent
        connection?.close()
        val trustStore = intent.getStringExtra("trust_store")?.let { path ->
            KeyStore.getInstance(intent.getStringExtra("trust_store_format")).apply {
                File(path).inputStream().use { load(it, intent.getStringExtra("trust_store_password").orEmpty().toCharArray()) }
            }
        }
        if (!::audioHandler.isInitialized) {
            audioHandler = AudioHandler(intent.getIntExtra("audio_source", 0), intent.getIntExtra("input_frequency", 48000))
        }
        val server = intent.getSerializableExtra("server") as Server
        connection = JumbleSession(this, server, trustStore, intent.getStringExtra("client_name").orEmpty())
            .also { it.start() }
    }

    fun disconnect() {
        val current = connection ?: return
        connection = null
        current.close()
        notifyObservers { it.onDisconnected(null) }
    }

    internal fun notifyObservers(call: (IJumbleObserver) -> Unit) = observers.toList().forEach(call)

    internal fun onSynchronized(session: JumbleSession) {
        if (session === connection) notifyObservers { it.onConnected() }
    }

    /** A session that ended by itself: its observers hear of it while it is still the current one. */
    internal fun onEnded(session: JumbleSession, call: (IJumbleObserver) -> Unit) {
        if (session !== connection) return
        connection = null
        notifyObservers(call)
    }

    companion object {
        const val ACTION_CONNECT = "com.morlunk.jumble.CONNECT"
    }
}

/** Records from the microphone, 20 ms at a time, until recording stops. */
class AudioHandler internal constructor(private val source: Int, private val frequency: Int) {
    @Volatile private var record: AudioRecord? = null

    fun startRecording() {
        if (record != null) return
        val size = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(source, frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        recorder.startRecording()
        record = recorder
        thread(name = "jumble-audio") {
            val frame = ShortArray(frequency / 50)
            while (record === recorder && recorder.read(frame, 0, frame.size) >= 0) Unit
            recorder.release()
        }
    }

    fun stopRecording() {
        val recorder = record ?: return
        record = null
        recorder.stop()
    }
}
