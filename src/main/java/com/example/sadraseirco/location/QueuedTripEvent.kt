package com.example.sadraseirco.location

/**
 * A trip event stored in the SQLite-based pending trip event queue.
 *
 * Events stay queued until the server confirms them in a sync batch.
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
