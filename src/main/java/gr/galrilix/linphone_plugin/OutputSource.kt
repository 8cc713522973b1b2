/*
 * Lists the audio output routes that can be chosen.
 */
package gr.galrilix.linphone_plugin

enum class OutputSource {
    Earphone, Speaker, Headphones, Bluetooth
}
