package com.example.sadraseirco.location

import android.content.Context
import com.example.sadraseirco.NetworkMonitor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Synchronizes pending trip events with the backend.
 *
 * Thread-safe: uses a simple AtomicBoolean lock so only one sync runs at a time.
 */
object TripSyncManager {

    private val syncing = AtomicBoolean(false)

    /**
     * Check if there are pending events and sync them if online.
     * Guarded against concurrent runs.
     */
    fun syncIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val queue = TripPendingQueue.get(appContext)
        // Cheap local checks come before the network check. The Boolean result of sync is dropped
        // here.
        if (!queue.hasPending()) return

        val network = NetworkMonitor(appContext)
        if (!network.isOnline()) return

        sync(appContext)
    }

    /**
     * Force sync attempt. Returns true if the backend acknowledged the sync
     * (or there was nothing to sync). Returns false when offline, on a failed
     * batch, or when another sync is already running.
     */
    fun sync(context: Context): Boolean {
        val appContext = context.applicationContext
        // A caller that loses the race returns false right away instead of waiting.
        if (!syncing.compareAndSet(false, true)) return false
        return try {
            val network = NetworkMonitor(appContext)
            // Early returns inside try still run the finally block, so the flag is always
            // released.
            if (!network.isOnline()) return false

            val queue = TripPendingQueue.get(appContext)
            val pending = queue.getAllPending()
            if (pending.isEmpty()) return true

            // Events missing from processedClientIds stay queued and are sent again on the next
            // sync.
            val result = DriverApiClient.syncBatch(appContext, pending)
            if (result.ok) {
                // Delete events the server reported as processed
                val toDelete = result.processedClientIds
                if (toDelete.isNotEmpty()) {
                    queue.deleteByIds(toDelete)
                }

                // Adopt the server trip id for the active local trip, if one was mapped
                val activeTripKey = TripStateStore.localTripKey(appContext)
                if (activeTripKey != null) {
                    val newServerId = result.tripMappings[activeTripKey]
                    // Only positive ids are adopted, because 0 is the offline placeholder.
                    if (newServerId != null && newServerId > 0) {
                        TripStateStore.updateTripId(appContext, newServerId)
                        TripStateStore.setOfflinePending(appContext, false)
                    }
                }

                // If nothing is pending anymore, clear pending flag
                if (!queue.hasPending()) {
                    TripStateStore.setOfflinePending(appContext, false)
                }
                true
            } else {
                false
            }
        } finally {
            syncing.set(false)
        }
    }

    /**
     * Check whether there are events that should be synced (even if offline).
     */
    fun hasPendingSync(context: Context): Boolean =
        TripPendingQueue.get(context).hasPending()

    /**
     * Returns the count of pending events.
     */
    fun pendingCount(context: Context): Int =
        TripPendingQueue.get(context).count()
}
