// Stands in for the Linphone SDK (org.linphone.core), a native SIP engine that no registry serves:
// only the members that gr.galrilix.linphone_plugin calls. A Core just holds its calls.
package org.linphone.core

class Core {
    val calls = mutableListOf<Call>()
    val callsNb: Int get() = calls.size
}

class Call {
    enum class State { IncomingReceived, Connected, StreamsRunning, End, Released, Error }
}

open class CoreListenerStub {
    open fun onCallStateChanged(lc: Core, call: Call, cstate: Call.State, message: String) {}
}

enum class TransportType {
    Udp;

    fun toInt() = ordinal
}
