// Part of a small working replacement for the Jumble library (com.morlunk.jumble), which no
// registry serves: one connection to a Mumble server, over TLS, with the Mumble protocol's control
// channel (frames of a 2-byte type, a 4-byte length and a protobuf body) and voice through its TCP
// tunnel. It reads on its own thread and writes on another; every change and callback is handled
// on the main thread.
package com.morlunk.jumble

import android.os.Handler
import android.os.Looper
import com.morlunk.jumble.model.Channel
import com.morlunk.jumble.model.IUser
import com.morlunk.jumble.model.Server
import com.morlunk.jumble.model.TalkState
import com.morlunk.jumble.model.User
import com.morlunk.jumble.util.JumbleException
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/**
 * Opens the TLS socket on its reader thread, sends the version and authentication messages through
 * the single writer thread, then pings every 15 seconds and passes each received frame to handle
 * on the main thread, where the channel and user maps change and observers hear of it. A reject
 * message or any connection, handshake or read error closes the session and reports to the
 * observers through JumbleService.onEnded.
 */
class JumbleSession internal constructor(
    private val service: JumbleService,
    private val server: Server,
    private val trustStore: KeyStore?,
    private val clientName: String
) {
    private val main = Handler(Looper.getMainLooper())
    private val writer = Executors.newSingleThreadScheduledExecutor()
    private val channels = mutableMapOf<Int, Channel>()
    private val users = mutableMapOf<Int, User>()
    private var session = -1
    private var sequence = 0L
    private var chain: Array<X509Certificate>? = null
    private lateinit var output: DataOutputStream
    @Volatile private var socket: Socket? = null
    @Volatile private var closed = false

    val rootChannel: Channel get() = channels.getValue(0)
    val sessionUser: IUser get() = users.getValue(session)

    fun joinChannel(id: Int) = send(USER_STATE, Proto().varint(5, id.toLong()).bytes())

    fun setSelfMuteDeafState(mute: Boolean, deaf: Boolean) =
        send(USER_STATE, Proto().varint(9, if (mute) 1L else 0L).varint(10, if (deaf) 1L else 0L).bytes())

    /** Talking starts with an empty Opus frame and stops with an empty terminator frame. */
    fun setTalkingState(talking: Boolean) {
        val packet = ByteArrayOutputStream().apply {
            write(OPUS shl 5)
            varint(sequence++)
            varint(if (talking) 0 else TERMINATOR)
        }
        // Only this empty frame goes out; the samples that AudioHandler records are never sent,
        // whereas Jumble itself encodes and sends the microphone's audio while the user talks.
        send(UDP_TUNNEL, packet.toByteArray())
        val me = users.getValue(session)
        me.talkState = if (talking) TalkState.TALKING else TalkState.PASSIVE
        service.notifyObservers { it.onUserTalkStateUpdated(me) }
    }

    internal fun start() = thread(name = "jumble-session") {
        try {
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(trustStore) }.trustManagers[0] as X509TrustManager
            val tls = SSLContext.getInstance("TLS")
            tls.init(null, arrayOf(Recording(trust)), null)
            val s = tls.socketFactory.createSocket(server.host, server.port) as SSLSocket
            socket = s
            if (closed) s.close()
            s.startHandshake()
            output = DataOutputStream(s.getOutputStream())
            send(VERSION, Proto().varint(1, 0x010304).string(2, clientName).string(3, "Android").bytes())
            send(AUTHENTICATE, Proto().string(1, server.username).string(2, server.password).varint(5, 1).bytes())
            writer.scheduleAtFixedRate({ write(PING, Proto().varint(1, System.currentTimeMillis()).bytes()) },
                PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS)
            val input = DataInputStream(s.getInputStream().buffered())
            while (true) {
                val type = input.readUnsignedShort()
                val body = ByteArray(input.readInt()).also { input.readFully(it) }
                if (type == REJECT) {
                    throw JumbleException(Proto.parse(body)[2]?.let { String(it as ByteArray) } ?: "Rejected")
                }
                main.post { handle(type, body) }
            }
        } catch (e: Exception) {
            close()
            val untrusted = chain
            val error = e as? JumbleException ?: JumbleException(e.toString(), e)
            main.post {
                service.onEnded(this) {
                    if (e is SSLHandshakeException && untrusted != null) it.onTLSHandshakeFailed(untrusted)
                    else it.onDisconnected(error)
                }
            }
        }
    }

    internal fun close() {
        closed = true
        writer.shutdownNow()
        runCatching { socket?.close() }
    }

    private fun send(type: Int, body: ByteArray) = writer.execute { write(type, body) }

    private fun write(type: Int, body: ByteArray) {
        runCatching {
            output.writeShort(type)
            output.writeInt(body.size)
            output.write(body)
            output.flush()
        }
    }

    private fun handle(type: Int, body: ByteArray) {
        if (closed) return
        if (type == UDP_TUNNEL) return onVoice(body)
        val fields = Proto.parse(body)
        fun int(field: Int) = (fields[field] as Long?)?.toInt()
        fun string(field: Int) = (fields[field] as ByteArray?)?.let { String(it) }
        when (type) {
            SERVER_SYNC -> {
                session = int(1)!!
                service.onSynchronized(this)
            }
            CHANNEL_STATE -> {
                val id = int(1) ?: 0
                val channel = channels.getOrPut(id) { Channel(id, channels) }
                int(2)?.let { channel.parent = it }
                string(3)?.let { channel.name = it }
            }
            CHANNEL_REMOVE -> channels.remove(int(1))
            USER_STATE -> {
                val user = users.getOrPut(int(1) ?: session) { User() }
                string(3)?.let { user.name = it }
                int(9)?.let { user.isSelfMuted = it != 0 }
                int(10)?.let { user.isSelfDeafened = it != 0 }
                service.notifyObservers { it.onUserStateUpdated(user) }
            }
            USER_REMOVE -> users.remove(int(1))
        }
    }

    /** A voice packet marks its sender talking, and a terminator frame passive again. */
    private fun onVoice(packet: ByteArray) {
        if (packet[0].toInt() and 0xFF shr 5 != OPUS) return
        val reader = Varints(packet)
        val user = users[reader.read().toInt()] ?: return
        reader.read()
        val state = if (reader.read() and TERMINATOR != 0L) TalkState.PASSIVE else TalkState.TALKING
        if (user.talkState != state) {
            user.talkState = state
            service.notifyObservers { it.onUserTalkStateUpdated(user) }
        }
    }

    /** Keeps the chain that the server showed, for onTLSHandshakeFailed. Host names are not checked. */
    private inner class Recording(private val trust: X509TrustManager) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            trust.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            this@JumbleSession.chain = chain
            trust.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = trust.acceptedIssuers
    }

    /** The protobuf encodings that the control messages use: varints and length-delimited strings. */
    private class Proto {
        private val out = ByteArrayOutputStream()

        fun varint(field: Int, value: Long) = apply { raw(field.toLong() shl 3); raw(value) }

        fun string(field: Int, value: String) = apply {
            val bytes = value.toByteArray()
            raw((field.toLong() shl 3) or 2)
            raw(bytes.size.toLong())
            out.write(bytes)
        }

        fun bytes(): ByteArray = out.toByteArray()

        private fun raw(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write((v and 0x7F or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        companion object {
            /** The last value of each field: a Long for a varint, a ByteArray for a length-delimited one. */
            fun parse(body: ByteArray): Map<Int, Any> {
                val fields = mutableMapOf<Int, Any>()
                var i = 0
                fun raw(): Long {
                    var value = 0L
                    var shift = 0
                    while (true) {
                        val b = body[i++].toInt() and 0xFF
                        value = value or ((b and 0x7F).toLong() shl shift)
                        if (b < 0x80) return value
                        shift += 7
                    }
                }
                while (i < body.size) {
                    val key = raw()
                    val field = (key ushr 3).toInt()
                    when ((key and 7).toInt()) {
                        0 -> fields[field] = raw()
                        1 -> i += 8
                        2 -> raw().toInt().let { fields[field] = body.copyOfRange(i, i + it); i += it }
                        5 -> i += 4
                    }
                }
                return fields
            }
        }
    }

    /** Mumble's own varints in a voice packet, after its header byte: the first byte's leading bits tell the length. */
    private class Varints(private val packet: ByteArray) {
        private var i = 1

        fun read(): Long {
            fun next() = (packet[i++].toInt() and 0xFF).toLong()
            val b = next()
            return when {
                b < 0x80 -> b
                b < 0xC0 -> (b and 0x3F shl 8) or next()
                b < 0xE0 -> (b and 0x1F shl 16) or (next() shl 8) or next()
                b < 0xF0 -> (b and 0x0F shl 24) or (next() shl 16) or (next() shl 8) or next()
                else -> (next() shl 24) or (next() shl 16) or (next() shl 8) or next()
            }
        }
    }

    private fun ByteArrayOutputStream.varint(value: Long) {
        when {
            value < 0x80 -> write(value.toInt())
            value < 0x4000 -> { write((value shr 8 or 0x80).toInt()); write(value.toInt()) }
            value < 0x200000 -> { write((value shr 16 or 0xC0).toInt()); write((value shr 8).toInt()); write(value.toInt()) }
            else -> { write(0xF0); for (shift in 24 downTo 0 step 8) write((value shr shift).toInt()) }
        }
    }

    private companion object {
        const val VERSION = 0
        const val UDP_TUNNEL = 1
        const val AUTHENTICATE = 2
        const val PING = 3
        const val REJECT = 4
        const val SERVER_SYNC = 5
        const val CHANNEL_REMOVE = 6
        const val CHANNEL_STATE = 7
        const val USER_REMOVE = 8
        const val USER_STATE = 9
        const val OPUS = 4
        const val TERMINATOR = 0x2000L
        const val PING_SECONDS = 15L
    }
}
