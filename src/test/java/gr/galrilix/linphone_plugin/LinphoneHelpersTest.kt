/*
 * Robolectric tests for the call-audio helpers and the plugin's JSON setup parsing. Each test
 * drives a helper directly with call states, broadcast intents, media-route changes or sensor
 * readings. It then asserts the resulting AudioManager mode, audio focus stream, Bluetooth SCO
 * flag, reported output or wake lock. Fake time on the main looper is advanced with idle so that
 * posted and delayed work runs.
 */
package gr.galrilix.linphone_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.TransportType
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaRouter
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

/**
 * Deprecated framework calls such as BluetoothAdapter.getDefaultAdapter and the SCO and
 * speakerphone flags are used on purpose, so their warnings are silenced.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class LinphoneHelpersTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own core, call and
     * AudioManagerLinphone, and none of these carry over between tests.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val core = Core()
    private val call = Call()
    private val audio = AudioManagerLinphone(core, audioManager)

    /**
     * Marks the default adapter enabled with a connected headset profile; a test that skips this
     * sees no headset.
     */
    private fun headset() = shadowOf(BluetoothAdapter.getDefaultAdapter()).run {
        setEnabled(true)
        setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
    }

    /**
     * Delivers a call state to the helper as the core's listener callback would, with an empty
     * message.
     */
    private fun state(state: Call.State) = audio.onCallStateChanged(core, call, state, "")

    /**
     * The stream of the last focus request shows which kind of focus the helper asked for: ring
     * while ringing, voice call while talking.
     */
    private fun focus() = shadowOf(audioManager).lastAudioFocusRequest.streamType

    /**
     * Moves the main looper's clock forward by ms and runs what falls due; with the default 0 it
     * runs only the tasks already pending.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun oneCallRingsThenTalksOverTheHeadsetThenEnds() {
        headset()
        // The call is put into core.calls before each state and removed before End, so the helper
        // sees the same number of calls as a real core would report.
        core.calls += call
        state(Call.State.IncomingReceived)
        assertEquals(listOf(AudioManager.MODE_RINGTONE, AudioManager.STREAM_RING), listOf(audioManager.mode, focus()))
        state(Call.State.StreamsRunning)
        assertEquals(listOf(AudioManager.MODE_IN_COMMUNICATION, AudioManager.STREAM_VOICE_CALL), listOf(audioManager.mode, focus()))
        assertTrue(audioManager.isBluetoothScoOn)
        core.calls -= call
        state(Call.State.End)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        // At End the mode is already normal but SCO is still on; it stays on until the looper has
        // run for 1000 ms.
        assertTrue(audioManager.isBluetoothScoOn)
        idle(1000)
        assertFalse(audioManager.isBluetoothScoOn)
    }

    @Test
    fun aSecondCallOrNoHeadsetLeavesTheRestAlone() {
        // With two calls present, a new incoming call must not touch the mode. After one call is
        // removed, StreamsRunning switches to communication mode, and Error leaves that mode
        // unchanged. No headset is set up, so SCO never turns on.
        core.calls += listOf(call, Call())
        state(Call.State.IncomingReceived)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        core.calls.removeAt(1)
        state(Call.State.StreamsRunning)
        state(Call.State.Error)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertFalse(audioManager.isBluetoothScoOn)
    }

    @Test
    fun bluetoothReceiverFollowsTheAdapterDuringACallAndDisposeStopsIt() {
        headset()
        core.calls += call
        // Calls onReceive directly instead of sending a broadcast, so the result can be checked
        // synchronously.
        fun adapter(state: Int) = audio.bluetoothReceiver.onReceive(context,
            Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state))
        adapter(BluetoothAdapter.STATE_CONNECTED)
        assertTrue(audioManager.isBluetoothScoOn)
        adapter(BluetoothAdapter.STATE_DISCONNECTED)
        assertFalse(audioManager.isBluetoothScoOn)
        adapter(BluetoothAdapter.STATE_CONNECTED)
        // dispose turns SCO off even though the adapter last reported itself connected.
        audio.dispose()
        assertFalse(audioManager.isBluetoothScoOn)
    }

    @Test
    fun audioRouteHandlerTellsTheOutputByTheRoute() {
        val outputs = mutableListOf<OutputSource>()
        val router = MediaRouter.getInstance(context)
        // Adds a Bluetooth route to the framework router through its shadow, so the androidx
        // router lists it under ShadowMediaRouter.BLUETOOTH_DEVICE_NAME.
        shadowOf(context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as android.media.MediaRouter).addBluetoothRoute()
        router.addCallback(MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO).build(),
            AudioRouteHandler(audioManager) { outputs += it })
        idle()
        // Sets the flags first, then selects the route and idles, so the handler reads the flags
        // when the route change arrives; the returned value is the latest output it reported.
        fun select(route: String, speaker: Boolean, wired: Boolean = false): OutputSource {
            audioManager.isSpeakerphoneOn = speaker
            audioManager.isWiredHeadsetOn = wired
            router.routes.first { it.name == route }.select()
            idle()
            return outputs.last()
        }
        // The cases traced: Phone with speaker gives Speaker, the Bluetooth route gives Bluetooth
        // whatever the speaker flag, Phone with speaker and wired gives Headphones, and Phone with
        // neither gives Earphone.
        assertEquals(OutputSource.Speaker, select("Phone", true))
        assertEquals(OutputSource.Bluetooth, select(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME, true))
        assertEquals(OutputSource.Headphones, select("Phone", true, wired = true))
        assertEquals(OutputSource.Bluetooth, select(ShadowMediaRouter.BLUETOOTH_DEVICE_NAME, false))
        assertEquals(OutputSource.Earphone, select("Phone", false))
    }

    @Test
    fun proximityTurnsTheScreenOffWhileNear() {
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // With a maximum range of 5, readings of 0 and 1 count as near and keep the wake lock
        // held, while 5 counts as far and releases it.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensors).addSensor(sensor)
        val proximity = ProximityWakeLock(context)
        fun read(cm: Float): Boolean {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(cm)).build())
            return ShadowPowerManager.getLatestWakeLock().isHeld
        }
        assertTrue(read(0f))
        assertFalse(read(5f))
        assertTrue(read(1f))
        proximity.dispose()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // After dispose the helper must no longer be registered for sensor events.
        assertFalse(shadowOf(sensors).hasListener(proximity))
    }

    @Test
    fun initializationDataReadsCodecsByIndexWithDefaultsAndNeedsTheRest() {
        val json = mapOf("server" to "sip.example.org", "port" to 5070, "username" to "driver", "password" to "secret", "codecs" to listOf(0, 3), "expire" to 300)
        // Codecs are given by index, with 0 becoming Opus and 3 becoming PCMA. Keys the JSON
        // leaves out take the values true and UDP transport. Without a password, fromJson throws
        // NullPointerException.
        assertEquals(
            LinphoneInitializationData("sip.example.org", 5070, 300, "driver", "secret", listOf(LinphoneCodec.Opus, LinphoneCodec.PCMA), true, TransportType.Udp.toInt()),
            LinphoneInitializationData.fromJson(json)
        )
        assertThrows(NullPointerException::class.java) { LinphoneInitializationData.fromJson(json - "password") }
    }
}
