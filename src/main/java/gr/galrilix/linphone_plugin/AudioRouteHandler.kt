/*
 * Turns each selected or changed media route into an OutputSource and passes it to the callback.
 * Bluetooth is checked first, then the default route with a wired headset, then the device
 * speaker, split by speakerphone state. Any other route is reported as Earphone.
 */
package gr.galrilix.linphone_plugin

import android.media.AudioManager
import androidx.mediarouter.media.MediaRouter
import androidx.mediarouter.media.MediaRouter.RouteInfo

class AudioRouteHandler(private val audioManager: AudioManager, private val callback: (OutputSource) -> Unit) : MediaRouter.Callback() {
    private fun onUpdate(route: RouteInfo) {
        val source: OutputSource = when {
            route.isBluetooth -> OutputSource.Bluetooth
            // A default route without a wired headset falls through to the device speaker check.
            route.isDefault && audioManager.isWiredHeadsetOn -> OutputSource.Headphones
            route.isDeviceSpeaker -> { if (audioManager.isSpeakerphoneOn) OutputSource.Speaker else OutputSource.Earphone }
            else -> OutputSource.Earphone
        }
        callback(source)
    }

    override fun onRouteChanged(router: MediaRouter, route: RouteInfo) {
        onUpdate(route)
    }

    override fun onRouteSelected(router: MediaRouter, route: RouteInfo) {
        onUpdate(route)
    }
}
