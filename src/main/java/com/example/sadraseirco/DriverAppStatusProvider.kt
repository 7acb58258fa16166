/*
 * Builds a one-time snapshot of app, device, network and trip state each time load runs. Nothing
 * in it updates afterwards, so callers must call load again to see changes.
 */
package com.example.sadraseirco

import android.content.Context
import android.os.Build
import com.example.sadraseirco.location.DriverTripLocationService
import com.example.sadraseirco.location.TripLocationController
import com.example.sadraseirco.location.TripStateStore

object DriverAppStatusProvider {
    fun load(context: Context): DriverAppStatus {
        // Every lookup gets the application context, even when an Activity is passed in.
        val appContext = context.applicationContext
        // Missing device keys become empty strings through orEmpty instead of null.
        val deviceInfo = DeviceInfoProvider.queryParams(appContext)
        // Trip active and offline pending are each true if either the stored flag or the live
        // service or controller check says so. loadedAtMs records when the snapshot was taken.
        return DriverAppStatus(
            appVersion = DeviceInfoProvider.appVersionName(appContext),
            androidVersion = deviceInfo["androidVersion"].orEmpty(),
            androidSdk = Build.VERSION.SDK_INT,
            deviceBrand = deviceInfo["brand"].orEmpty(),
            deviceModel = deviceInfo["model"].orEmpty(),
            installationId = InstallationIdProvider.get(appContext),
            isOnline = NetworkMonitor(appContext).isOnline(),
            isTripActive = TripStateStore.isActive(appContext) || DriverTripLocationService.isRunning(),
            tripStartTimeMs = TripStateStore.tripStartTimeMs(appContext),
            serverTripId = TripStateStore.tripId(appContext),
            isLocationServiceRunning = DriverTripLocationService.isRunning(),
            pendingSyncCount = TripLocationController.pendingSyncCount(appContext),
            isOfflinePending = TripStateStore.isOfflinePending(appContext) || TripLocationController.hasPendingSync(appContext),
            loadedAtMs = System.currentTimeMillis()
        )
    }
}
