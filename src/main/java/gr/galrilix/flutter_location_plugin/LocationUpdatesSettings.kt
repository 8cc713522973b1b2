package gr.galrilix.flutter_location_plugin

import android.content.Context

/**
 * The Dart side's settings for #requestLocationUpdates: interval in ms, smallestDisplacement in
 * metres, accuracy as a LocationRequest priority. Without "notification", updates run with no
 * foreground service.
 */
data class LocationUpdatesSettings(
    val interval: Long,
    val smallestDisplacement: Float,
    val accuracy: Int,
    val notificationSettings: NotificationSettings?
) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromJson(context: Context, json: Map<String, Any>) = LocationUpdatesSettings(
            interval = (json["interval"] as Number).toLong(),
            smallestDisplacement = (json["smallestDisplacement"] as Number).toFloat(),
            accuracy = json["accuracy"] as Int,
            notificationSettings = (json["notification"] as Map<String, Any>?)?.let {
                NotificationSettings.fromJson(context, it)
            }
        )
    }
}

/**
 * The foreground service's notification. icon is the small icon's drawable id, found by the name
 * that the Dart side gives among the app's drawables, else the app's own icon.
 */
data class NotificationSettings(val title: String, val text: String, val icon: Int) {
    companion object {
        fun fromJson(context: Context, json: Map<String, Any>) = NotificationSettings(
            title = json["title"] as String,
            text = json["text"] as String,
            icon = (json["icon"] as String?)
                ?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }
                ?.takeIf { it != 0 } ?: context.applicationInfo.icon
        )
    }
}
