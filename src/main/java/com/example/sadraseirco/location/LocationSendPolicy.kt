/*
 * Decides whether a location fix is worth sending. A fix must be accurate enough and come at least
 * MIN_SEND_INTERVAL_MS after the last send, or after trip start. It must also lie at least
 * MIN_SEND_DISTANCE_METERS from the last sent point, or from the anchor before any send. Locations
 * are stored as copies, so callers can reuse theirs.
 */
package com.example.sadraseirco.location

import android.location.Location

class LocationSendPolicy {

    private var anchorLocation: Location? = null
    private var lastSentLocation: Location? = null
    private var lastSentTimeMs: Long = 0L
    private var tripStartTimeMs: Long = 0L

    fun onTripStarted(anchor: Location?, startTimeMs: Long) {
        anchorLocation = anchor?.let { Location(it) }
        lastSentLocation = null
        lastSentTimeMs = 0L
        tripStartTimeMs = startTimeMs
    }

    fun reset() {
        anchorLocation = null
        lastSentLocation = null
        lastSentTimeMs = 0L
        tripStartTimeMs = 0L
    }

    fun ensureAnchor(location: Location) {
        if (anchorLocation == null && isAccurateEnough(location)) {
            anchorLocation = Location(location)
        }
    }

    fun shouldSend(location: Location, nowMs: Long): Boolean {
        if (!isAccurateEnough(location)) return false

        // Example: the trip starts at 0 with nothing sent; a fix at 4000 ms gives elapsed 4000,
        // below 5000, so it is rejected.
        val elapsed = if (lastSentTimeMs > 0L) {
            nowMs - lastSentTimeMs
        } else {
            nowMs - tripStartTimeMs
        }
        if (elapsed < LocationTrackingConfig.MIN_SEND_INTERVAL_MS) return false

        // With no sent point and no anchor, nothing is sent until ensureAnchor records an accurate
        // fix.
        val reference = lastSentLocation ?: anchorLocation ?: return false
        val distance = reference.distanceTo(location)
        return !(distance < LocationTrackingConfig.MIN_SEND_DISTANCE_METERS)
    }

    fun recordSent(location: Location, nowMs: Long) {
        lastSentLocation = Location(location)
        lastSentTimeMs = nowMs
    }

    private fun isAccurateEnough(location: Location): Boolean {
        if (!location.hasAccuracy()) return false
        val acc = location.accuracy
        return acc > 0f && acc <= LocationTrackingConfig.MAX_ACCURACY_METERS
    }
}
