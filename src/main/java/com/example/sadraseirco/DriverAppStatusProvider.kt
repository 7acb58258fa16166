package com.example.sadraseirco

import android.content.Context
import android.os.Build
import com.example.sadraseirco.location.DriverTripLocationService
import com.example.sadraseirco.location.TripLocationController
import com.example.sadraseirco.location.TripStateStore

object DriverAppStatusProvider {
    fun load(context: Context): DriverAppStatus {
        val appContext = context.applicationContext
        val deviceInfo = DeviceInfoProvider.queryParams(appContext)
        return DriverAppStatus(
            appVersion = DeviceInfoProvider.appVersionName(appContext),
            androidVersion = deviceInfo["androidVersion"].orEmpty(),
            sdkVersion = Build.VERSION.SDK_INT,
            brand = deviceInfo["brand"].orEmpty(),
            model = deviceInfo["model"].orEmpty(),
            installationId = InstallationIdProvider.get(appContext),
            internetConnected = NetworkMonitor(appContext).isOnline(),
            tripActive = TripStateStore.isActive(appContext) || DriverTripLocationService.isRunning(),
            tripStartTimeMs = TripStateStore.tripStartTimeMs(appContext),
            tripId = TripStateStore.tripId(appContext),
            locationServiceActive = DriverTripLocationService.isRunning(),
            offlineQueueCount = TripLocationController.pendingSyncCount(appContext),
            offlinePendingSync = TripStateStore.isOfflinePending(appContext) || TripLocationController.hasPendingSync(appContext),
            appLaunchTimeMs = System.currentTimeMillis()
        )
    }
}
