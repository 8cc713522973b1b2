package gr.galrilix.flutter_mumble_plugin

import android.Manifest
import android.app.Activity
import gr.galrilix.example.Host
import java.io.File
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Against the Mumble server that stubs/mumble-server.sh starts, on port MUMBLE_PORT (64738 by default). */
@RunWith(RobolectricTestRunner::class)
class FlutterMumblePluginTest {
    private val hosts = mutableListOf<Host>()
    private val alice = driver()
    private val aliceName = "alice${System.nanoTime() % 1_000_000}"

    private fun driver(plugin: FlutterMumblePlugin = FlutterMumblePlugin()) = Host(Robolectric.buildActivity(Activity::class.java).setup().get())
        .also { it.attach(plugin); hosts += it }

    private fun Host.mumble(method: String, arguments: Any? = null, waitMs: Long = 10_000) =
        call("gr.galrilix.mumble/plugin", method, arguments, waitMs)

    private fun Host.connect(name: String = aliceName, port: Int = PORT, waitMs: Long = 10_000) =
        mumble("@initialize", mapOf("server" to "127.0.0.1", "port" to port, "username" to name), waitMs)

    private fun Host.events(stream: String) = listen("gr.galrilix.mumble/$stream")

    /** Runs the main thread for half a second, while the server's echoes come in. */
    private fun settle() = alice.run(500)

    /** Runs the main thread until the stream's latest event is value, then checks it. */
    private fun expect(value: Any?, events: Host.Events) {
        alice.run(5_000) { events.values.lastOrNull() == value }
        assertEquals(value, events.values.lastOrNull())
    }

    /** The key store that alice's Mumble plugin keeps its trusted certificates in. */
    private fun trusted() = KeyStore.getInstance("BKS")
        .apply { File(AppKeyStore.keyStorePath(alice)!!).inputStream().use { load(it, CharArray(0)) } }

    /** Alice and another driver, both in the channel Drivers. */
    private fun inDrivers(): Host {
        val bob = driver()
        alice.connect()
        bob.connect("bob${System.nanoTime() % 1_000_000}")
        alice.mumble("@joinChannel", "Drivers")
        bob.mumble("@joinChannel", "Drivers")
        settle()
        return bob
    }

    @After
    fun dispose() = hosts.forEach { it.mumble("@dispose") }

    @Test
    fun initializeRepliesOnceConnectedAndAtOnceWhenAlreadyConnected() {
        val connected = alice.events("isConnectedStream")
        assertEquals("success null", alice.connect().toString())
        assertEquals(listOf(true), connected.values)
        assertEquals("success null", alice.connect(waitMs = 0).toString())
    }

    @Test
    fun joinChannelMovesTheUserWhereOthersHearThem() {
        val bob = driver()
        alice.connect()
        bob.connect("bob${System.nanoTime() % 1_000_000}")
        val heard = bob.events("talkingUsersStream")
        alice.mumble("@joinChannel", "Drivers")
        bob.mumble("@joinChannel", "Nowhere")
        settle()
        alice.mumble("@setTalkState", true)
        settle()
        assertTrue(heard.values.isEmpty())
        bob.mumble("@joinChannel", "Drivers")
        settle()
        alice.mumble("@setTalkState", false)
        alice.mumble("@setTalkState", true)
        expect(listOf(aliceName), heard)
    }

    @Test
    fun muteSelfFollowsTheServersEcho() {
        alice.connect()
        val muted = alice.events("isMutedStream")
        alice.mumble("@muteSelf", true)
        expect(true, muted)
        alice.mumble("@muteSelf", false)
        expect(false, muted)
    }

    @Test
    fun deafenSelfAlsoMutes() {
        alice.connect()
        val muted = alice.events("isMutedStream")
        val deafened = alice.events("isDeafenedStream")
        alice.mumble("@deafenSelf", true)
        expect(true, deafened)
        expect(true, muted)
        alice.mumble("@deafenSelf", false)
        expect(false, deafened)
        expect(false, muted)
    }

    @Test
    fun setTalkStateReachesTheUserAndTheOthersInTheChannel() {
        val bob = inDrivers()
        val talking = alice.events("talkStateStream")
        val mine = alice.events("talkingUsersStream")
        val heard = bob.events("talkingUsersStream")
        alice.mumble("@setTalkState", true)
        expect(true, talking)
        expect(listOf(aliceName), mine)
        expect(listOf(aliceName), heard)
        alice.mumble("@setTalkState", false)
        expect(false, talking)
        expect(listOf<String>(), mine)
        expect(listOf<String>(), heard)
    }

    @Test
    fun requestMicrophonePermissionAsksOnlyWhenNotGranted() {
        alice.grantPermissions = false
        assertEquals(false, alice.mumble("@requestMicrophonePermission").value)
        alice.grantPermissions = true
        assertEquals(true, alice.mumble("@requestMicrophonePermission").value)
        val asked = shadowOf(alice.activity).lastRequestedPermission
        assertEquals(true, alice.mumble("@requestMicrophonePermission").value)
        assertSame(asked, shadowOf(alice.activity).lastRequestedPermission)
        val plugin = FlutterMumblePlugin()
        val bob = driver(plugin)
        val rotated = Host(Robolectric.buildActivity(Activity::class.java).setup().get())
        plugin.onReattachedToActivityForConfigChanges(rotated)
        shadowOf(alice.activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val reply = bob.mumble("@requestMicrophonePermission", waitMs = 0)
        rotated.run(1_000) { reply.done }
        assertEquals(true, reply.value)
    }

    @Test
    fun captureMicrophoneRecordsUntilReleased() {
        val reads = AtomicInteger()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    reads.incrementAndGet()
                    Thread.sleep(20)
                    return size
                }
            }
        }
        alice.connect()
        alice.mumble("@captureMicrophone")
        alice.run(5_000) { reads.get() > 0 }
        assertTrue(reads.get() > 0)
        alice.mumble("@releaseMicrophone")
        settle()
        val released = reads.get()
        settle()
        assertEquals(released, reads.get())
    }

    @Test
    fun disconnectAndReconnect() {
        alice.connect()
        val connected = alice.events("isConnectedStream")
        val talking = alice.events("talkingUsersStream")
        alice.mumble("@disconnect")
        assertEquals(listOf(true, false), connected.values)
        assertEquals(listOf<String>(), talking.values.last())
        alice.mumble("@reconnect")
        alice.run(5_000) { connected.values.size == 3 }
        assertEquals(listOf(true, false, true), connected.values)
    }

    @Test
    fun disposeStopsTheServiceAndTheNextInitializeConnectsAnew() {
        alice.connect()
        val service = alice.services.values.single()
        val connected = alice.events("isConnectedStream")
        val talking = alice.events("talkingUsersStream")
        alice.mumble("@dispose")
        assertEquals(false, connected.values.last())
        assertEquals(listOf<String>(), talking.values.last())
        assertTrue(alice.services.isEmpty())
        assertEquals("success null", alice.connect().toString())
        assertNotSame(service, alice.services.values.single())
    }

    @Test
    fun untrustedCertificateIsSavedAndTrustedOnTheNextTry() {
        assertEquals(null, AppKeyStore.keyStorePath(alice))
        assertEquals("success null", alice.connect().toString())
        assertTrue(trusted().isCertificateEntry("127.0.0.1"))
    }

    @Test
    fun anotherCertificateForAKnownHostIsRefused() {
        val another = (TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager).acceptedIssuers[0]
        AppKeyStore.saveMumbleCert(alice, "127.0.0.1", another)
        assertEquals("no reply", alice.connect(waitMs = 3_000).toString())
        assertEquals(another, trusted().getCertificate("127.0.0.1"))
    }

    @Test
    fun callsBeforeInitializeAnswerNoConnectionMade() {
        assertEquals("no_connection_made", alice.mumble("@joinChannel", "Drivers").code)
    }

    @Test
    fun rejectedNameOrDownServerEndsDisconnected() {
        val bob = driver()
        val rejected = alice.events("isConnectedStream")
        val down = bob.events("isConnectedStream")
        alice.connect(name = "", waitMs = 0)
        bob.connect(port = 1, waitMs = 0)
        alice.run(5_000) { rejected.values.isNotEmpty() && down.values.isNotEmpty() }
        assertEquals(listOf(false, false), rejected.values + down.values)
    }

    private companion object {
        val PORT = System.getenv("MUMBLE_PORT")?.toInt() ?: 64738
    }
}
