/*
 * Sends start, stop and resume intents to the trip location service, and answers trip-state and
 * pending-sync queries from the state store and sync manager. Start is refused while the service
 * runs; stop is refused only when neither stored state nor service is active.
 */
package com.example.sadraseirco.location

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object TripLocationController {

    fun isTripActive(context: Context): Boolean = TripStateStore.isActive(context)
    /**
     * An offline-pending flag in the state store counts as pending even when the sync manager has
     * nothing queued.
     */
    fun hasPendingSync(context: Context): Boolean =
        TripStateStore.isOfflinePending(context) || TripSyncManager.hasPendingSync(context)
    fun pendingSyncCount(context: Context): Int = TripSyncManager.pendingCount(context)
    fun syncPendingIfOnline(context: Context) {
        TripSyncManager.syncIfNeeded(context.applicationContext)
    }

    fun startTrip(context: Context): Boolean {
        val appContext = context.applicationContext
        // Returns false instead of sending a second start intent to a running service.
        if (DriverTripLocationService.isRunning()) {
            return false
        }
        val intent = Intent(appContext, DriverTripLocationService::class.java).apply {
            action = DriverTripLocationService.ACTION_START
        }
        ContextCompat.startForegroundService(appContext, intent)
        return true
    }

    fun endTrip(context: Context): Boolean {
        if (!TripStateStore.isActive(context) && !DriverTripLocationService.isRunning()) {
            return false
        }
        val intent = Intent(context.applicationContext, DriverTripLocationService::class.java).apply {
            action = DriverTripLocationService.ACTION_STOP
        }
        context.applicationContext.startService(intent)
        return true
    }

    fun endTripIfActive(context: Context) {
        if (TripStateStore.isActive(context) || DriverTripLocationService.isRunning()) {
            endTrip(context)
        }
    }

    fun resumeTripIfNeeded(context: Context) {
        val appContext = context.applicationContext
        // Sync is attempted first, even when no trip needs resuming.
        TripSyncManager.syncIfNeeded(appContext)
        if (TripStateStore.isActive(context) && !DriverTripLocationService.isRunning()) {
            // This intent carries no action; it restarts the service for a trip the store still
            // marks active while no service is running.
            val intent = Intent(appContext, DriverTripLocationService::class.java)
            ContextCompat.startForegroundService(appContext, intent)
        }
    }
}
