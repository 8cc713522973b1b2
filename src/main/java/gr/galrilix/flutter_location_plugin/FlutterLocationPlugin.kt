/*
 * Connects Flutter to Android location services: a method channel handles geocoding, permission,
 * settings, one-shot location and continuous-update calls, and two event channels stream location
 * maps and whether location services are on. Continuous updates come from the fused location
 * client. When notification settings are given, a LocationService is also started and bound, and
 * the connection callback and the stop methods share notificationSettings and service to decide
 * whether it keeps running. A permission request parks its result in a PendingOp until the
 * activity's permission callback answers it. onAttachedToEngine must run before any call, since it
 * sets the context that the lazy clients read, and calls that use activity need
 * onAttachedToActivity to have run first.
 */
package gr.galrilix.flutter_location_plugin

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import gr.galrilix.flutter_mumble_plugin.EventStreamHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlutterLocationPlugin:
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener,
    CoroutineScope by MainScope() {

    private lateinit var context: Context
    /**
     * Set by each activity attach and never cleared, because both detach callbacks are empty; the
     * settings, move-to-back and permission calls and the service connection read it.
     */
    private lateinit var activity: Activity

   private val locationEventHandler = EventStreamHandler<Map<String, Any?>>(true)
    private val locationServiceEventHandler = EventStreamHandler<Boolean>(true) {
        dispatchLocationServicesState()
    }

    /**
     * Built on first use, so it needs context to be set already, which onAttachedToEngine does.
     */
    internal val geocoder: GeocoderPlugin by lazy { GeocoderPlugin(this.context) }

    private val locationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private val locationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Non-null only while updates are requested; stopLocationUpdates reads it to decide whether
     * there is anything to remove.
     */
    private var locationCallback: LocationCallback? = null
    private lateinit var locationPermOp: PendingOp
    /**
     * Non-null while updates should run with a foreground service; serviceConnection reads it to
     * choose between showAsForeground and stopping the service.
     */
    private var notificationSettings: NotificationSettings? = null
    private var service: LocationService? = null

    /**
     * Registered in onAttachedToEngine and unregistered on detach; each provider change pushes the
     * fresh on/off state to the services stream.
     */
    private val locationProviderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                dispatchLocationServicesState()
            }
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            this@FlutterLocationPlugin.service = null
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            // Runs only after the service is started, since the bind passes no BIND_AUTO_CREATE.
            // By then the updates may have been removed, or requested again without notification
            // settings: the service then stops.
            this@FlutterLocationPlugin.service = (binder as LocationService.LocationServiceBinder).get()
            this@FlutterLocationPlugin.service!!.apply {
                setActivity(this@FlutterLocationPlugin.activity::class.java)
                this@FlutterLocationPlugin.notificationSettings?.let { showAsForeground(it) }
                    ?: this@FlutterLocationPlugin.stopService()
            }
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this plugin's own requests; any other
         * code returns false, leaving it to other listeners.
         */
        private const val LOCATION_PERM_CODE = 153489
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Both are requested in one call; the result handler relies on fine location being at
         * index 1.
         */
        private val LOCATION_PERMS = arrayOf(
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            "#geocodeAddress" -> {
                // The casts run before launch, so a missing or wrongly typed argument throws here,
                // outside the try block.
                val args = call.arguments<Map<String, Any>>()
                val address = args?.get("address") as String
                val lang = args["lang"] as String
                launch {
                    try {
                        // The geocoder runs on the IO dispatcher, and the answer is sent from the
                        // MainScope coroutine on the main thread. IOException is caught first and
                        // reported as code "1"; any other exception becomes "2".
                        result.success(withContext(Dispatchers.IO) {
                            geocoder.geocodeAddress(address, lang)
                        })
                    } catch (exc: IOException) {
                        result.error("1", exc.localizedMessage, null)
                    } catch (exc: Exception) {
                        result.error("2", exc.localizedMessage, null)
                    }

                }
            }

            "#geocodeLocation" -> {
                val args = call.arguments<Map<String, Any>>()
                val lat = args?.get("lat") as Double
                val lng = args["lng"] as Double
                val lang = args["lang"] as String
                // Same flow as address geocoding, with the same error codes.
                launch {
                    try {
                        result.success(withContext(Dispatchers.IO) {
                            geocoder.geocodeLocation(lat, lng, lang)
                        })
                    } catch (exc: IOException) {
                        result.error("1", exc.localizedMessage, null)
                    } catch (exc: Exception) {
                        result.error("2", exc.localizedMessage, null)
                    }

                }
            }

            "#googleServicesAvaibility" -> {
              handleIsPlayServicesAvailable(result)
            }

            "#currentLocationPermission" -> {
                // Only fine location counts, so coarse-only access answers 1; unlike
                // #requestPermission, this does not check whether location services are on.
                if (ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(0)
                } else {
                    result.success(1)
                }
            }

            "#requestPermission" -> {
              handleRequestPermission(result)
            }

            "#openLocationSettings" -> {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // Answers null right away and does not wait for the user to return from the
                // settings screen.
                activity.startActivity(intent)
                result.success(null)
            }

            "#getLastKnownLocation" -> {
              // The argument is an optional timeout in milliseconds; any Number is turned into a
              // Long, and null keeps the default.
              handleGetLastKnownLocation(result, call.arguments<Number?>()?.toLong())
            }

            "#requestLocationUpdates" -> {
              handleLocationUpdates(call, result)
            }

            "#moveActivityToBack" -> {
                // Answers with the boolean that moveTaskToBack returns.
                result.success(activity.moveTaskToBack(true))
            }

            "#removeLocationUpdates" -> {
                stopLocationUpdatesFully()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Holds a channel result until the system's permission answer arrives; only result is read.
     */
    data class PendingOp(
        val call: MethodCall? = null,
        val result: MethodChannel.Result? = null
    )

    internal fun dispatchLocationServicesState() {
        locationServiceEventHandler.push(isLocationServicesEnabled())
    }

    private fun handleIsPlayServicesAvailable(result: MethodChannel.Result) {
       // Answers with the Play Services status code, where 0 is ConnectionResult.SUCCESS.
       GoogleApiAvailability.getInstance().let { api ->
            result.success(api.isGooglePlayServicesAvailable(context))
        }
    }

    private fun handleRequestPermission(result: MethodChannel.Result) {
      val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Answers 0 when granted and services are on, 6 when granted but services are off; a
        // denial is answered later by onRequestPermissionsResult with 1.
        if (permission == PackageManager.PERMISSION_DENIED) {
            // Denied previously or not requested.
            locationPermOp = PendingOp(result = result)
            ActivityCompat.requestPermissions(activity, LOCATION_PERMS, LOCATION_PERM_CODE)
        } else {
            // Permission has been granted.
         result.success(if (isLocationServicesEnabled()) 0 else 6)
        }
    }

    /**
     * Checks if location services is enabled.
     */
    private fun isLocationServicesEnabled(): Boolean {
        // Either enabled provider, GPS or network, counts as location services being on. The
        // passive provider is left out, as it stays enabled when both are off.
        return locationManager.getProviders(true).any {
            it == LocationManager.GPS_PROVIDER
                    || it == LocationManager.NETWORK_PROVIDER
        }
    }

    /**
     * Tries a fresh fix first and falls back to the last cached one, answering null when neither
     * yields a location.
     */
    private fun handleGetLastKnownLocation(result: MethodChannel.Result, waitBeforeCancel: Long?) {
        val cancellationTokenSource = CancellationTokenSource()
        // Cancel the calls if exceeds `waitBeforeCancel` ms
        val timerJob = launch {
            // With no timeout given, the token is cancelled after 5000 ms. With 2000, the
            // current-location task is cancelled after 2 s and completes unsuccessfully, which
            // sends control to the lastLocation fallback below.
            delay(waitBeforeCancel ?: TimeUnit.SECONDS.toMillis(5))
            cancellationTokenSource.cancel()
        }

        locationClient.getCurrentLocation(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
            cancellationTokenSource.token
        )
            .addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    result.success(locationToMap(task.result))
                    // Stops the timer coroutine so it does not linger and cancel a token that is
                    // no longer needed.
                    timerJob.cancel()
                } else {
                    // If failed, try using getLastLocation()
                    locationClient.lastLocation.addOnCompleteListener { fusedLocation ->
                        if (fusedLocation.isSuccessful && fusedLocation.result != null) {
                            result.success(locationToMap(fusedLocation.result))
                        } else {
                            result.success(null)   // give up
                        }
                        timerJob.cancel()
                    }
                }
            }
    }

    /**
     * accuracy is in metres and speed in metres per second, both floats as Location reports them.
     */
    private fun locationToMap(location: Location) = mapOf(
        "lat" to location.latitude,
        "lng" to location.longitude,
        "accuracy" to location.accuracy,
        "speed" to location.speed,
        "isMock" to location.isFromMockProvider
    )

    private fun handleLocationUpdates(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Only fine location is accepted; without it the call fails with code "1" before any
        // settings are read.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_DENIED
        ) {
            result.error("1", "Must have location permissions granted", null)
            return
        }

        // Stop for any previous updates
        stopLocationUpdates()

        LocationUpdatesSettings.fromJson(context, call.arguments<Map<String, Any>>()).let {
            notificationSettings = it.notificationSettings
            val request = LocationRequest().apply {
                interval = it.interval
                // Setting the fastest interval equal to the interval keeps updates from arriving
                // faster than requested. For an interval of 10000 ms, no updates come closer than
                // 10 s, even if other apps request more often.
                fastestInterval = it.interval
                smallestDisplacement = it.smallestDisplacement
                priority = it.accuracy
            }

            locationCallback = object : LocationCallback() {
                override fun onLocationResult(r: LocationResult?) {
                    r?.let {
                        locationToMap(it.lastLocation).also { map ->
                            handler.post { locationEventHandler.push(map) }
                        }
                    }
                }
            }

            locationClient.requestLocationUpdates(request, locationCallback!!, null)

            // The service is started and bound only when notification settings were given. It is
            // bound first, without auto-create, so the connection callback fires once
            // startForegroundService has actually started it.
            notificationSettings?.let {
                Intent(context, LocationService::class.java).also { intent ->
                    context.bindService(intent, serviceConnection, 0)
                    ContextCompat.startForegroundService(context, intent)
                }
            }
            result.success(null)
        }

    }

    /**
     * Clearing notificationSettings makes a service connection that arrives late stop the service
     * instead of showing it in the foreground.
     */
    private fun stopLocationUpdatesFully() {
        stopLocationUpdates()
        stopService()
        notificationSettings = null
    }

    private fun stopLocationUpdates() {
        locationCallback?.run {
            locationClient.removeLocationUpdates(this)
            locationCallback = null
        }
    }

    private fun stopService() {
        // Does nothing while no service is connected, for example before onServiceConnected
        // arrives. After terminating, it unbinds and drops the reference so a second call is a
        // no-op.
        service?.let { service ->
            service.terminate()
            context.unbindService(serviceConnection)
            this.service = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ): Boolean {
        // Only grantResults[1] is read, fine location, the second entry of LOCATION_PERMS, which the
        // updates need. A shorter array, as when the request is interrupted, counts as denied.
        if (requestCode == LOCATION_PERM_CODE) {
            val granted =
                grantResults.size > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED
            // Answers with the same codes as handleRequestPermission: 0 or 6 when granted,
            // depending on whether services are on, and 1 when denied.
            locationPermOp.result?.run {
                if (granted) success(if (isLocationServicesEnabled()) 0 else 6)
                else success(1)
            }
            // Also pushes the services state to its stream, since the answer may have changed what
            // the app can read.
            dispatchLocationServicesState()
            return true
        }
        return false
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context, not the activity, backs the lazy clients, the receiver and the
        // service binding.
        this.context = flutterPluginBinding.applicationContext
        val methodChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "gr.galrilix/location_plugin"
        )
        val locationEventsChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "gr.galrilix/location_events"
        )
        val locationServicesEventsChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "gr.galrilix/location_service_events"
        )
        // Channel names must match the Dart side exactly, or calls and events go nowhere.
        methodChannel.setMethodCallHandler(this)
        locationEventsChannel.setStreamHandler(locationEventHandler)
        locationServicesEventsChannel.setStreamHandler(locationServiceEventHandler)
        val actionFilter =
            IntentFilter().apply { addAction(LocationManager.PROVIDERS_CHANGED_ACTION) }
        flutterPluginBinding.applicationContext.registerReceiver(
            locationProviderReceiver,
            actionFilter
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.applicationContext.unregisterReceiver(locationProviderReceiver)
        stopLocationUpdates()
        stopService()
        // Cancels the MainScope, which stops pending geocoding coroutines and timeout timers; any
        // launch after this starts already cancelled.
        cancel()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The permission listener is added again on every attach, because each binding keeps its
        // own list of listeners.
        binding.addRequestPermissionsResultListener(this)
        activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        binding.addRequestPermissionsResultListener(this)
        activity = binding.activity
    }

    /**
     * Intentionally empty: activity keeps pointing at the last attached activity until another
     * attach replaces it.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

}
