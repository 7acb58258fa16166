package com.example.sadraseirco.location

/**
 * Location fields are nullable, so an event can be queued without a fix.
 */
data class QueuedTripEvent(
    val id: Long,
    val localTripKey: String,
    val serverTripId: Long,
    val action: String,
    val eventTimeMs: Long,
    val queuedAtMs: Long,
    val lat: Double?,
    val lng: Double?,
    val accuracy: Double?,
    val speed: Double?
)
