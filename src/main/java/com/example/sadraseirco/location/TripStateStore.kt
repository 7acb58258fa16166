package com.example.sadraseirco.location

import android.content.Context
import android.content.SharedPreferences

/**
 * Lightweight SharedPreferences-based store for local trip state.
 *
 * Tracks:
 * - isTripActive (locally, regardless of server response)
 * - tripId (may be 0 if offline/pending)
 * - localTripKey
 * - offlinePending flag
 * - trip start time
 */
object TripStateStore {

    private const val PREFS_NAME = "driver_trip_state"
    private const val KEY_ACTIVE = "trip_active"
    private const val KEY_TRIP_ID = "trip_id"
    private const val KEY_LOCAL_TRIP_KEY = "local_trip_key"
    private const val KEY_OFFLINE_PENDING = "offline_pending"
    private const val KEY_TRIP_START_TIME_MS = "trip_start_time_ms"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isActive(context: Context): Boolean = prefs(context).getBoolean(KEY_ACTIVE, false)

    /**
     * A trip id of 0 means there is no server id yet, either because the trip started offline or
     * because no trip is active.
     */
    fun tripId(context: Context): Long = prefs(context).getLong(KEY_TRIP_ID, 0L)

    /**
     * A blank stored key reads as null, so callers never see an empty key.
     */
    fun localTripKey(context: Context): String? =
        prefs(context).getString(KEY_LOCAL_TRIP_KEY, null)?.takeIf { it.isNotBlank() }

    fun isOfflinePending(context: Context): Boolean =
        prefs(context).getBoolean(KEY_OFFLINE_PENDING, false)

    fun tripStartTimeMs(context: Context): Long =
        prefs(context).getLong(KEY_TRIP_START_TIME_MS, 0L)

    /**
     * Set the trip's active state and clear the offline pending flag.
     * An inactive trip drops its id, local key and start time.
     */
    fun setActive(
        context: Context,
        active: Boolean,
        tripId: Long = 0L,
        localTripKey: String? = null,
        tripStartTimeMs: Long? = null
    ) {
        // All fields go through one editor, so readers never see a half-updated trip. apply()
        // writes to disk in the background, but later reads in the process see the new values at
        // once.
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, active)
            .putLong(KEY_TRIP_ID, if (active) tripId else 0L)
            .putString(KEY_LOCAL_TRIP_KEY, if (active) localTripKey else null)
            .putBoolean(KEY_OFFLINE_PENDING, false)
            .apply {
                // An active call with no start time keeps the start time already stored.
                if (active && tripStartTimeMs != null) {
                    putLong(KEY_TRIP_START_TIME_MS, tripStartTimeMs)
                } else if (!active) {
                    remove(KEY_TRIP_START_TIME_MS)
                }
            }
            .apply()
    }

    /**
     * Mark trip as started offline (no server response yet).
     */
    fun setActiveOffline(context: Context, localTripKey: String, tripStartTimeMs: Long) {
        // The trip id is set to 0 until a later sync supplies the real one through updateTripId.
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putLong(KEY_TRIP_ID, 0L)
            .putString(KEY_LOCAL_TRIP_KEY, localTripKey)
            .putBoolean(KEY_OFFLINE_PENDING, true)
            .putLong(KEY_TRIP_START_TIME_MS, tripStartTimeMs)
            .apply()
    }

    fun setOfflinePending(context: Context, pending: Boolean) {
        prefs(context).edit().putBoolean(KEY_OFFLINE_PENDING, pending).apply()
    }

    /**
     * Called by TripSyncManager after successful sync to update the real tripId.
     */
    fun updateTripId(context: Context, tripId: Long) {
        prefs(context).edit().putLong(KEY_TRIP_ID, tripId).apply()
    }

    /**
     * Same end state as setActive(context, false).
     */
    fun clear(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, false)
            .putLong(KEY_TRIP_ID, 0L)
            .remove(KEY_LOCAL_TRIP_KEY)
            .remove(KEY_TRIP_START_TIME_MS)
            .putBoolean(KEY_OFFLINE_PENDING, false)
            .apply()
    }
}
