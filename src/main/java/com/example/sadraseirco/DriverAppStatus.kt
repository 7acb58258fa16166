/*
 * Snapshot of app, device, trip and sync state captured at loadedAtMs. The trip duration is
 * measured against that load time, not the current clock.
 */
package com.example.sadraseirco

data class DriverAppStatus(
  val appVersion: String,
  val androidVersion: String,
  val androidSdk: Int,
  val deviceBrand: String,
  val deviceModel: String,
  val installationId: String,
  val isOnline: Boolean,
  val isTripActive: Boolean,
  val tripStartTimeMs: Long,
  val serverTripId: Long,
  val isLocationServiceRunning: Boolean,
  val pendingSyncCount: Int,
  val isOfflinePending: Boolean,
  val loadedAtMs: Long
) {
  /**
   * For example, start 1000 and load 61000 give 60000 ms. An inactive trip, an unset start or a
   * start after the load time gives 0.
   */
  val tripDurationMs: Long
    get() = if (isTripActive && tripStartTimeMs > 0L) {
      (loadedAtMs - tripStartTimeMs).coerceAtLeast(0L)
    } else {
      0L
    }
}
