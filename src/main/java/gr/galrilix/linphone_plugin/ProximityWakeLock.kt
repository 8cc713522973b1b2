/*
 * Turns the screen off while something is near the proximity sensor by holding a proximity
 * screen-off wake lock, and lets it come back on when the object moves away. The constructor
 * starts listening to the sensor at once. Each reading acquires or releases the lock unless
 * isWakeLockDisabled is set. dispose releases the lock, sets the flag and stops listening.
 */
package gr.galrilix.linphone_plugin

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager

class ProximityWakeLock(context: Context) : SensorEventListener {
    private val wakeLock: PowerManager.WakeLock
    private val sensorManager: SensorManager
    /**
     * Guards the flag and the wake lock state shared by sensor callbacks, the setter and dispose.
     */
    private val LOCK = object {}

    var isWakeLockDisabled = false
        set(value) {
            // Kotlin's synchronized is reentrant, so dispose can set this flag while it already
            // holds LOCK.
            synchronized(LOCK) {
                field = value
            }
        }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    init {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        wakeLock = powerManager.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "linphone:proximity_wake_lock"
        )

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    override fun onSensorChanged(event: SensorEvent) {
        synchronized(LOCK) {
            // While disabled, readings are ignored and the lock stays as it is.
            if (!isWakeLockDisabled) {
                // Something is near the sensor: turn the screen off; otherwise let it come back on
                if (event.values[0] < event.sensor.maximumRange && !wakeLock.isHeld) {
                    // 10 * 60 * 1000 = 600000 ms, so the lock lapses after ten minutes even if no
                    // far reading arrives.
                    wakeLock.acquire(10 * 60 * 1000L)
                } else if (event.values[0] >= event.sensor.maximumRange && wakeLock.isHeld) {
                    try {
                        // This flag keeps the screen off until the sensor no longer reports
                        // proximity; any exception is ignored.
                        wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    fun dispose() {
        synchronized(LOCK) {
            if (wakeLock.isHeld) {
                wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                isWakeLockDisabled = true
            } else {
                // The lock is released here even though it is not held; if that throws, the flag
                // is left unchanged.
                try {
                    wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                    isWakeLockDisabled = true
                } catch (e: Exception) {
                }
            }

            sensorManager.unregisterListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            )
        }
    }
}
