// Stands in for Google Play services' location host, which no machine here has: a Robolectric
// shadow of FusedLocationProviderClient, named in robolectric.properties, that serves the calls
// that the location plugin makes from Android's LocationManager (its GPS provider), which
// Robolectric simulates, with real Tasks.
package playservices

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    private val locationManager: LocationManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The next fix, or a recent one; the task fails once the token is cancelled. */
    @Implementation
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> {
        val source = TaskCompletionSource<Location>(token)
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        locationManager.getCurrentLocation(PROVIDER, signal, Runnable::run) { source.trySetResult(it) }
        return source.task
    }

    @Implementation
    fun getLastLocation(): Task<Location> = Tasks.forResult(locationManager.getLastKnownLocation(PROVIDER))

    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            PROVIDER, request.interval, request.smallestDisplacement, listener, looper ?: Looper.getMainLooper()
        )
        return Tasks.forResult(null)
    }

    @Implementation
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        const val PROVIDER = LocationManager.GPS_PROVIDER
    }
}
