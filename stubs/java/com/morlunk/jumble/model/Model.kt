// Part of a small working replacement for the Jumble library (com.morlunk.jumble), which no
// registry serves: the server to connect to, and the channels and users that it reports.
package com.morlunk.jumble.model

import java.io.Serializable

class Server(
    val id: Long,
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String
) : Serializable

enum class TalkState { PASSIVE, TALKING }

interface IUser {
    val name: String
    val isSelfMuted: Boolean
    val isSelfDeafened: Boolean
    val talkState: TalkState
}

class User : IUser {
    override var name = ""
    override var isSelfMuted = false
    override var isSelfDeafened = false
    override var talkState = TalkState.PASSIVE
}

/** Root has id 0; a channel's subchannels are those whose parent it is. */
class Channel(val id: Int, private val all: Map<Int, Channel>) {
    var name = ""
    var parent = -1
    val subchannels: List<Channel> get() = all.values.filter { it.parent == id }
}
