/*
 * Outcome of one driver API call; tripId stays 0 when none is returned.
 */
package com.example.sadraseirco.location

data class DriverApiResult(
    val ok: Boolean,
    val tripId: Long = 0L,
    val error: String? = null
)
