package gr.galrilix.example

import android.app.Activity
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import androidx.mediarouter.media.MediaControlIntent
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import gr.galrilix.flutter_location_plugin.FlutterLocationPlugin
import gr.galrilix.flutter_location_plugin.LocationService
import gr.galrilix.flutter_mumble_plugin.FlutterMumblePlugin
import gr.galrilix.linphone_plugin.AudioManagerLinphone
import gr.galrilix.linphone_plugin.AudioRouteHandler
import gr.galrilix.linphone_plugin.LinphoneInitializationData
import gr.galrilix.linphone_plugin.ProximityWakeLock
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Core
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

/**
 * The start: the plugins as a Flutter app loads them, under Robolectric (Android's host here). It
 * attaches the location and Mumble plugins, reads the Dart side's calls from a file of JSON lines
 * (-Dcalls=FILE, example/calls.jsonl by default) and prints each reply and every event as it comes,
 * while a car drives north; then it uses the Linphone helpers as their caller would. It asserts
 * nothing, and the test command leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(activity)

    @Test
    fun run() {
        val location = FlutterLocationPlugin()
        host.attach(location)
        host.attach(FlutterMumblePlugin())
        shadowOf(location.geocoder.geocoder("en")).setFromLocation(
            listOf(address(51.5237, -0.1585, "221B Baker Street", "London NW1 6XE"), address(51.5014, -0.1419, "Buckingham Palace", "London SW1A 1AA"))
        )
        val gps = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        File(System.getProperty("calls", "example/calls.jsonl")).readLines().filter { it.isNotBlank() }.forEachIndexed { i, line ->
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 51.5 + i * 0.0005
                longitude = -0.12
                accuracy = 5f
                speed = 8f
                time = System.currentTimeMillis()
            })
            val call = JSONObject(line)
            val channel = call.getString("channel")
            val method = call.getString("method")
            if (method == "listen") {
                host.listen(channel) { println("event $channel: $it") }
            } else {
                println("reply $channel $method: ${host.call(channel, method, toJava(call.opt("arguments")))}")
            }
            host.run(500)
            printNotification()
        }
        linphone()
    }

    private var shown: Notification? = null

    /** The location service's notification, when it changes, as the driver sees it. */
    private fun printNotification() {
        val service = host.services.values.filterIsInstance<LocationService>().firstOrNull()?.let { shadowOf(it) }
        val notification = service?.takeUnless { it.isForegroundStopped }?.lastForegroundNotification
        if (notification === shown) return
        shown = notification
        println("notification: " + (notification?.extras?.run { "${getString("android.title")}: ${getString("android.text")}" } ?: "none"))
    }

    /** The Linphone helpers, as their caller uses them. */
    private fun linphone() {
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply {
            setEnabled(true)
            setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        }
        val core = Core()
        val call = Call()
        val audio = AudioManagerLinphone(core, audioManager)
        core.calls += call
        for (state in Call.State.values()) {
            if (state == Call.State.End) core.calls -= call
            audio.onCallStateChanged(core, call, state, "")
            host.run(1100)
            println("linphone call $state: audio mode ${audioManager.mode}, focus on stream " +
                "${shadowOf(audioManager).lastAudioFocusRequest?.streamType}, Bluetooth SCO ${audioManager.isBluetoothScoOn}")
        }
        audio.dispose()

        val router = MediaRouter.getInstance(activity)
        val liveAudio = MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO).build()
        router.addCallback(liveAudio, AudioRouteHandler(audioManager) { println("linphone output: $it") })
        shadowOf(activity.getSystemService(Context.MEDIA_ROUTER_SERVICE) as android.media.MediaRouter).addBluetoothRoute()
        host.run(100)
        for (speaker in listOf(true, false)) {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = speaker
            for (route in router.routes.reversed()) {
                println("linphone route ${route.name} selected, speakerphone $speaker")
                route.select()
                host.run(100)
            }
        }

        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensorManager).addSensor(proximity)
        val wakeLock = ProximityWakeLock(activity)
        for (distance in listOf(0f, 5f)) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(distance)).build()
            )
            println("linphone proximity $distance cm: screen off ${ShadowPowerManager.getLatestWakeLock().isHeld}")
        }
        wakeLock.dispose()

        val settings = mapOf("server" to "sip.example.org", "port" to 5060, "username" to "driver", "password" to "secret", "codecs" to listOf(0, 2, 3), "expire" to 120)
        println("linphone settings: ${LinphoneInitializationData.fromJson(settings)}")
    }

    private fun address(lat: Double, lng: Double, vararg lines: String) = Address(Locale.UK).apply {
        latitude = lat
        longitude = lng
        lines.forEachIndexed { i, line -> setAddressLine(i, line) }
    }

    /** The Dart side's values as Java objects, as the engine hands them over. */
    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
