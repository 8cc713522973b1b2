/*
 * Holds the SIP account, codec and registration settings, and builds them from a string-keyed map
 * whose values must already have the expected Kotlin types.
 */
package gr.galrilix.linphone_plugin

import org.linphone.core.TransportType

data class LinphoneInitializationData(
    val server: String,
    val port: Int = 5060,
    var expire: Int = 120,
    val username: String,
    val password: String,
    val codecs: List<LinphoneCodec>,
    val register: Boolean,
    val transportType: Int
) {
    companion object {
        @JvmStatic
        fun fromJson(json: Map<String, Any>) =
            LinphoneInitializationData(
                server = json["server"] as String,
                port = json["port"] as Int,
                username = json["username"] as String,
                password = json["password"] as String,
                codecs = (json["codecs"] as List<Int>).map { LinphoneCodec.values()[it] },
                register = json["register"] as? Boolean ?: true,
                transportType = json["transportType"] as? Int ?: TransportType.Udp.toInt(),
                expire = json["expire"] as Int
            )
    }
}
