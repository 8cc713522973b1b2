// Part of a small working replacement for the Jumble library (com.morlunk.jumble), which no
// registry serves: the observer that JumbleService calls on the main thread, and its error.
package com.morlunk.jumble.util

import com.morlunk.jumble.model.IUser
import java.security.cert.X509Certificate

class JumbleException(message: String, cause: Throwable? = null) : Exception(message, cause)

interface IJumbleObserver {
    fun onConnected()

    /** e is null when the client itself disconnected. */
    fun onDisconnected(e: JumbleException?)

    fun onUserStateUpdated(user: IUser?)

    fun onUserTalkStateUpdated(user: IUser?)

    /** The server's chain, which the trust store did not trust. */
    fun onTLSHandshakeFailed(chain: Array<X509Certificate>)
}

open class JumbleObserver : IJumbleObserver {
    override fun onConnected() {}

    override fun onDisconnected(e: JumbleException?) {}

    override fun onUserStateUpdated(user: IUser?) {}

    override fun onUserTalkStateUpdated(user: IUser?) {}

    override fun onTLSHandshakeFailed(chain: Array<X509Certificate>) {}
}
