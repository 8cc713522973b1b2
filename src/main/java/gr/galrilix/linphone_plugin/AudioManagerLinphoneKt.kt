@file:JvmName("AudioManagerLinphoneKt")

package gr.galrilix.linphone_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.media.AudioManager

fun hasBluetoothHeadsetConnected(): Boolean {
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false

    return (adapter.isEnabled && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)
}

fun startBluetooth(audio: AudioManager) {
    audio.startBluetoothSco()
    audio.isBluetoothScoOn = true
}

fun stopBluetooth(audio: AudioManager) {
    audio.stopBluetoothSco()
    audio.isBluetoothScoOn = false
}
