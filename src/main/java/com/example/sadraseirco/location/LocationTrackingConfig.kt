/*
 * Holds tuning values: how often fused updates arrive, the spacing between sends, the worst
 * accuracy accepted, and the notification ids.
 */
package com.example.sadraseirco.location

object LocationTrackingConfig {
    const val UPDATE_INTERVAL_MS = 3_000L
    const val FASTEST_INTERVAL_MS = 2_000L
    const val MIN_UPDATE_DISTANCE_METERS = 5f
    const val MIN_SEND_INTERVAL_MS = 5_000L
    const val MIN_SEND_DISTANCE_METERS = 15f
    const val MAX_ACCURACY_METERS = 30f
    const val NOTIFICATION_CHANNEL_ID = "driver_trip_location"
    const val NOTIFICATION_ID = 1001
}
