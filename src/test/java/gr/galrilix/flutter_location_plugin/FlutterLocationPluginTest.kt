package gr.galrilix.flutter_location_plugin

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.GoogleApiAvailability
import gr.galrilix.example.Host
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterLocationPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(activity)
    private val plugin = FlutterLocationPlugin().also { host.attach(it) }
    private val locationManager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val notification = mapOf("title" to "On duty", "text" to "Sharing location", "icon" to "ic_launcher")
    private val updates = mapOf("interval" to 1000, "smallestDisplacement" to 0, "accuracy" to 100, "notification" to notification)

    private fun call(method: String, arguments: Any? = null, waitMs: Long = 10_000) =
        host.call("gr.galrilix/location_plugin", method, arguments, waitMs)

    private fun grant() = shadowOf(activity.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    private fun fix(lat: Double) = locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = -0.12
        accuracy = 5f
        time = System.currentTimeMillis()
    })

    private fun places() = shadowOf(plugin.geocoder.geocoder("en")).setFromLocation(listOf(Address(Locale.UK).apply {
        latitude = 51.52
        longitude = -0.15
        setAddressLine(0, "221B Baker Street")
        setAddressLine(1, "London")
    }))

    private val place = listOf(mapOf("lat" to 51.52, "lng" to -0.15, "address" to "221B Baker Street, London"))

    @Test
    fun geocodeAddressAnswersThePlaces() {
        places()
        assertEquals(place, call("#geocodeAddress", mapOf("address" to "Baker Street", "lang" to "en")).value)
    }

    @Test
    fun geocodeLocationAnswersTheAddresses() {
        places()
        assertEquals(place, call("#geocodeLocation", mapOf("lat" to 51.52, "lng" to -0.15, "lang" to "en")).value)
    }

    @Test
    fun geocodingErrorsAnswerCodeOneForIoAndTwoForTheRest() {
        shadowOf(plugin.geocoder.geocoder("en")).setErrorMessage("no network")
        assertEquals("1", call("#geocodeAddress", mapOf("address" to "Baker Street", "lang" to "en")).code)
        assertEquals("2", call("#geocodeLocation", mapOf("lat" to 100.0, "lng" to 0.0, "lang" to "en")).code)
    }

    @Test
    fun googleServicesAvaibilityAnswersPlayServicesStatus() {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        assertEquals(status, call("#googleServicesAvaibility").value)
    }

    @Test
    fun currentLocationPermissionIsZeroOnlyWhenFineLocationIsGranted() {
        assertEquals(1, call("#currentLocationPermission").value)
        grant()
        assertEquals(0, call("#currentLocationPermission").value)
    }

    @Test
    fun requestPermissionAnswersOnceTheUserGrantsAndResendsTheState() {
        val state = host.listen("gr.galrilix/location_service_events")
        assertEquals(0, call("#requestPermission").value)
        assertEquals(listOf(true, true), state.values)
    }

    @Test
    fun requestPermissionAnswersDeniedOrLocationOff() {
        host.grantPermissions = false
        assertEquals(1, call("#requestPermission").value)
        host.grantPermissions = true
        locationManager.setLocationEnabled(false)
        assertEquals(6, call("#requestPermission").value)
        shadowOf(activity.application).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val approximateOnly = call("#requestPermission", waitMs = 0)
        plugin.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(1, approximateOnly.value)
    }

    @Test
    fun openLocationSettingsOpensTheSettingsScreen() {
        call("#openLocationSettings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun getLastKnownLocationAnswersAFixOrNull() {
        assertNull(call("#getLastKnownLocation", 100).value)
        fix(51.5)
        assertEquals(51.5, (call("#getLastKnownLocation").value as Map<*, *>)["lat"])
    }

    @Test
    fun getLastKnownLocationFallsBackToTheLastFixAfterTheWait() {
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.4; elapsedRealtimeNanos = 1 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals(51.4, (call("#getLastKnownLocation", 100).value as Map<*, *>)["lat"])
    }

    @Test
    fun requestLocationUpdatesSendsEachLocationAndShowsTheNotification() {
        grant()
        val locations = host.listen("gr.galrilix/location_events")
        assertNull(call("#requestLocationUpdates", updates).code)
        fix(51.6)
        host.run(100)
        assertEquals(mapOf("lat" to 51.6, "lng" to -0.12, "accuracy" to 5f, "speed" to 0f, "isMock" to false), locations.values.single())
        val service = shadowOf(host.services.values.single() as LocationService)
        assertEquals("On duty", service.lastForegroundNotification.extras.getString("android.title"))
    }

    @Test
    fun requestLocationUpdatesWithoutPermissionIsAnError() {
        assertEquals("1", call("#requestLocationUpdates", updates).code)
    }

    @Test
    fun removeLocationUpdatesStopsThemAndTheService() {
        grant()
        val locations = host.listen("gr.galrilix/location_events")
        call("#requestLocationUpdates", updates)
        host.run(100)
        val service = shadowOf(host.services.values.single() as LocationService)
        call("#removeLocationUpdates")
        fix(51.7)
        host.run(100)
        assertTrue(locations.values.isEmpty())
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun updatesRemovedBeforeTheServiceConnectsStopItAndEngineDetachStopsThem() {
        grant()
        val locations = host.listen("gr.galrilix/location_events")
        call("#requestLocationUpdates", updates)
        call("#removeLocationUpdates")
        host.run(100)
        assertTrue(shadowOf(host.services.values.single() as LocationService).isStoppedBySelf)
        call("#requestLocationUpdates", updates - "notification")
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(host, host.messenger))
        fix(51.7)
        host.run(100)
        assertTrue(locations.values.isEmpty())
        assertFalse(plugin.isActive)
    }

    @Test
    fun moveActivityToBackAnswersWhetherItMoved() {
        assertEquals(true, call("#moveActivityToBack").value)
    }

    @Test
    fun locationServiceEventsFollowTheProviders() {
        val state = host.listen("gr.galrilix/location_service_events")
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        host.run(100)
        assertEquals(true, state.values.first())
        assertEquals(false, state.values.last())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("#unknown").code)
    }
}
