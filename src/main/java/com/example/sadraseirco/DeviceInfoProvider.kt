/*
 * Collects device and app-version details as query-parameter pairs for the panel and logout URLs.
 * Build fields fall back to empty strings, which those builders skip. The version name falls back
 * to "1.0" when it is missing or the lookup throws.
 */
package com.example.sadraseirco

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object DeviceInfoProvider {

  fun queryParams(context: Context): Map<String, String> {
    return mapOf(
      "brand" to (Build.MANUFACTURER ?: ""),
      "model" to (Build.MODEL ?: ""),
      "androidVersion" to (Build.VERSION.RELEASE ?: ""),
      "sdk" to Build.VERSION.SDK_INT.toString(),
      "appNewVersion" to appVersionName(context)
    )
  }

  fun appVersionName(context: Context): String =
    appVersion(context)

  private fun appVersion(context: Context): String {
    return try {
      val packageManager = context.packageManager
      val packageInfo: PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(0)
          )
        } else {
          @Suppress("DEPRECATION")
          packageManager.getPackageInfo(context.packageName, 0)
        }

      // A null versionName and any lookup exception both yield "1.0".
      packageInfo.versionName ?: "1.0"
    } catch (_: Exception) {
      "1.0"
    }
  }
}
