package gr.galrilix.flutter_location_plugin

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

/**
 * Looks places up with Android's Geocoder, in the language lang. Each place is a map in the style
 * of locationToMap; an IOException from the Geocoder passes up to the caller.
 */
@Suppress("DEPRECATION")
class GeocoderPlugin(private val context: Context) {
    private val geocoders = mutableMapOf<String, Geocoder>()

    fun geocodeAddress(address: String, lang: String) = lookUp(
        lang, { getFromLocationName(address, MAX_RESULTS) }) { getFromLocationName(address, MAX_RESULTS, it) }

    fun geocodeLocation(lat: Double, lng: Double, lang: String) = lookUp(
        lang, { getFromLocation(lat, lng, MAX_RESULTS) }) { getFromLocation(lat, lng, MAX_RESULTS, it) }

    /** One Geocoder for each language, made on first use. */
    internal fun geocoder(lang: String) = synchronized(geocoders) {
        geocoders.getOrPut(lang) { Geocoder(context, Locale(lang)) }
    }

    /** From API 33 the Geocoder answers through a listener, its blocking calls being deprecated there. */
    private fun lookUp(
        lang: String,
        blocking: Geocoder.() -> List<Address>?,
        listening: Geocoder.(Geocoder.GeocodeListener) -> Unit
    ): List<Map<String, Any>> {
        val geocoder = geocoder(lang)
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val answer = CompletableFuture<List<Address>>()
            geocoder.listening(object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    answer.complete(addresses)
                }

                override fun onError(errorMessage: String?) {
                    answer.completeExceptionally(IOException(errorMessage))
                }
            })
            try {
                answer.get()
            } catch (e: ExecutionException) {
                throw e.cause!!
            }
        } else {
            geocoder.blocking().orEmpty()
        }
        return addresses.map(::addressToMap)
    }

    private fun addressToMap(address: Address) = mapOf(
        "lat" to address.latitude,
        "lng" to address.longitude,
        "address" to (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
    )

    companion object {
        private const val MAX_RESULTS = 5
    }
}
