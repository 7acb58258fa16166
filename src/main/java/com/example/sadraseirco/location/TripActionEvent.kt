/*
 * Trip start/end outcomes: completions carry an online-success flag, trip id and event time (both
 * default 0); starting can also fail.
 */
package com.example.sadraseirco.location

/**
 * رویداد نتیجه شروع/پایان سفر.
 */
sealed class TripActionEvent {
    data class StartCompleted(val onlineSuccess: Boolean, val tripId: Long = 0L, val eventTimeMs: Long = 0L) : TripActionEvent()
    data class EndCompleted(val onlineSuccess: Boolean, val tripId: Long = 0L, val eventTimeMs: Long = 0L) : TripActionEvent()
    data object StartFailed : TripActionEvent()
}
