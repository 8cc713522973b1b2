/*
 * Keeps trusted server certificates in a BKS key store file in the app's private files directory,
 * with one certificate entry per host alias. saveMumbleCert loads the store, or starts an empty
 * one, adds the host's certificate and writes the whole store back. keyStorePath exposes the file
 * location only once that file exists.
 */
package gr.galrilix.flutter_mumble_plugin

import android.content.Context
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

object AppKeyStore {

    /**
     * Loads the store from the files directory, or starts an empty one in memory when the file is
     * missing. Nothing is written here, so the file appears on disk only after saveMumbleCert
     * stores it.
     */
    private fun keyStore(context: Context): KeyStore? {
        val keyStoreInstance = KeyStore.getInstance("BKS")

        val keyStorePath = File(context.filesDir, "mumble-store.bks")

        if (!keyStorePath.exists()) {
            keyStoreInstance.load(null, null)
        } else {
            context.openFileInput("mumble-store.bks").use { instream ->
                val password = "".toCharArray()
                keyStoreInstance.load(instream, password)
            }
        }

        return keyStoreInstance
    }

    fun saveMumbleCert(context: Context, host: String, cert: X509Certificate) {
        val ks = keyStore(context) ?: return
        // Entries are keyed by host. Trust on first use: a host's first certificate is kept, and
        // another one for it later is refused.
        check(!ks.containsAlias(host)) { "Another certificate is trusted for $host" }
        ks.setCertificateEntry(host, cert)
        // The whole store, old entries plus the new one, overwrites the file, so the next keyStore
        // call sees this host.
        context.openFileOutput("mumble-store.bks", Context.MODE_PRIVATE)
            .use { outstream ->
                val password = "".toCharArray()
                ks.store(outstream, password)
            }
    }

    /**
     * Gives null until the first certificate has been saved, since only saving creates the file.
     */
    fun keyStorePath(context: Context): String? {
        val keyStorePath = File(context.filesDir, "mumble-store.bks")

        if (!keyStorePath.exists()) {
            return null
        }

        return keyStorePath.absolutePath
    }
}
