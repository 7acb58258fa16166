/*
 * Builds the URLs the driver app opens or calls: the admin panel, the login page with a logout
 * flag, the Android API gate and the trip-status endpoint. The builders that take a Context all
 * tag the URL with driver=true, app=true and the installation id from InstallationIdProvider. The
 * panel and logout builders also append device details from DeviceInfoProvider. Each call reads
 * those providers again, so nothing is cached here.
 */
package com.example.sadraseirco

import android.content.Context
import android.net.Uri

/**
 * Central URL builder. Panel and logout URLs are tagged with the installation id and device info
 * so requests from this app can be identified.
 */
object AppConfig {
  const val SITE_BASE_URL = "https://fleet-portal.example/"
  const val PANEL_BASE_URL = "https://fleet-portal.example/admin/"
  const val ANDROID_API_URL = "https://api.fleet-portal.example/app_gate_android.php"
  const val QUERY_APP_ID = "appID"

  /** appID carries the installation id so different driver phones are distinguishable. */
  fun panelUrl(context: Context): String {
    val appInstallId = InstallationIdProvider.get(context)
    val builder = Uri.parse(PANEL_BASE_URL).buildUpon()
      .appendQueryParameter("driver", "true")
      .appendQueryParameter("app", "true")
      .appendQueryParameter(QUERY_APP_ID, appInstallId)

    for ((key, value) in DeviceInfoProvider.queryParams(context)) {
      // Blank device values, such as an empty model string, are left out instead of being sent as
      // empty parameters.
      if (value.isNotBlank()) builder.appendQueryParameter(key, value)
    }

    return builder.build().toString()
  }

  fun logoutUrl(context: Context): String {
    val appInstallId = InstallationIdProvider.get(context)
    val builder = Uri.parse(SITE_BASE_URL).buildUpon()
      .appendPath("login")
      .appendQueryParameter("logout", "true")
      .appendQueryParameter("driver", "true")
      .appendQueryParameter("app", "true")
      .appendQueryParameter(QUERY_APP_ID, appInstallId)

    for ((key, value) in DeviceInfoProvider.queryParams(context)) {
      if (value.isNotBlank()) builder.appendQueryParameter(key, value)
    }

    return builder.build().toString()
  }

  /**
   * A JVM system property named driver.api.url overrides the fixed gate URL when it is set.
   */
  fun driverApiUrl(): String =
    System.getProperty("driver.api.url") ?: ANDROID_API_URL

  fun driverTripStatusUrl(
    context: Context,
    type: String,
    tripId: Long,
    eventTimeMs: Long
  ): String {
    val appInstallId = InstallationIdProvider.get(context)
    // The path is added under admin/, giving a URL like
    // .../admin/driver_trip_status.php?type=...&driver=true&app=true&appID=....
    val builder = Uri.parse(PANEL_BASE_URL).buildUpon()
      .appendPath("driver_trip_status.php")
      .appendQueryParameter("type", type)
      .appendQueryParameter("driver", "true")
      .appendQueryParameter("app", "true")
      .appendQueryParameter(QUERY_APP_ID, appInstallId)

    // Zero or negative ids and times count as not supplied. For example, tripId 42 with
    // eventTimeMs 0 adds only tripID=42.
    if (tripId > 0L) builder.appendQueryParameter("tripID", tripId.toString())
    if (eventTimeMs > 0L) builder.appendQueryParameter("eventTime", eventTimeMs.toString())
    return builder.build().toString()
  }

  const val TEST_UPDATE_APK_URL =
    "https://fleet-portal.example/update-2.1.apk"

  /**
   * The suffix starts with a space so it can be appended directly to an existing user agent
   * string.
   */
  const val USER_AGENT_SUFFIX = " FleetDriverApp/1.0"
}
