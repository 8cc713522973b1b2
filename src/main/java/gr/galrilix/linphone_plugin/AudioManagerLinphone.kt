/*
 * Drives the Android audio mode, audio focus and Bluetooth SCO from Linphone call state changes.
 * As a Core listener it switches to ringtone mode for the first incoming call, and to
 * communication mode with voice-call focus and SCO when a single call's streams run. It returns to
 * normal mode once no calls remain. bluetoothReceiver starts SCO when a Bluetooth connection or
 * the adapter comes up during a call, and stops it when either goes down.
 */
package gr.galrilix.linphone_plugin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub

class AudioManagerLinphone(private val core: Core, private val audioManager: AudioManager): CoreListenerStub() {
    override fun onCallStateChanged(lc: Core, call: Call, cstate: Call.State, message: String) {
        when (cstate) {
            Call.State.IncomingReceived -> {
                // Acts only when this is the sole call, so a second incoming call during an active
                // one leaves the mode as it is.
                if (lc.callsNb == 1) {
                    audioManager.mode = AudioManager.MODE_RINGTONE
                    changeAudioFocus(AudioManager.STREAM_RING)
                }
            }
            Call.State.Released, Call.State.End, Call.State.Error -> {
                if (lc.callsNb == 0) {
                    audioManager.mode = AudioManager.MODE_NORMAL
                    audioManager.abandonAudioFocus(null)

                    // The headset check runs one second later on the main looper, not at the
                    // moment the call ends; SCO and the speakerphone are turned off only if a
                    // headset is still connected then.
                    Handler(Looper.getMainLooper()).postDelayed(object: Runnable {
                        override fun run() {
                            if (hasBluetoothHeadsetConnected()) {
                                stopBluetooth(audioManager)
                                audioManager.isSpeakerphoneOn = false
                            }
                        }
                    }, 1000)
                }
            }
            Call.State.StreamsRunning -> {
                if (lc.callsNb == 1) {
                    changeAudioFocus(AudioManager.STREAM_VOICE_CALL)
                    if (hasBluetoothHeadsetConnected()) {
                        // SCO is started before the mode changes to in-communication, and only
                        // when a headset is connected at that moment.
                        startBluetooth(audioManager)
                    }
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                }
            }
            else -> {}
        }
    }

    private fun changeAudioFocus(focus: Int) {
        audioManager.requestAudioFocus(null, focus, AudioManager.AUDIOFOCUS_GAIN)
    }

    val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) { return; }
            if (intent.action == BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED || intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // Adapter on/off broadcasts carry EXTRA_STATE and connection broadcasts carry
                // EXTRA_CONNECTION_STATE; with no extras the state is null, and with no value
                // under the key it is -1, and neither matches any branch below.
                val key = if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) BluetoothAdapter.EXTRA_STATE else BluetoothAdapter.EXTRA_CONNECTION_STATE
                val state = intent.extras?.getInt(key, -1)

                if (state == BluetoothAdapter.STATE_CONNECTED || state == BluetoothAdapter.STATE_ON) {
                    Log.i("aylmao", "state on")
                    // SCO is started only when it is not already on and at least one call exists.
                    if (!audioManager.isBluetoothScoOn && core.callsNb >=  1) {
                        startBluetooth(audioManager)
                    }
                } else if (state == BluetoothAdapter.STATE_DISCONNECTED || state == BluetoothAdapter.STATE_OFF) {
                    Log.i("aylmao", "state off")
                    // Stops SCO whatever the call count is.
                    stopBluetooth(audioManager)
                }
            }
        }
    }

    fun dispose() {
        if (hasBluetoothHeadsetConnected()) {
            stopBluetooth(audioManager)
        }
    }
}

fun hasBluetoothHeadsetConnected(): Boolean {
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false

    // True only when the adapter is enabled and the headset profile reports connected.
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
