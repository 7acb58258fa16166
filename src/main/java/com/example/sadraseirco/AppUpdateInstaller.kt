/*
 * Downloads an update APK on a single background thread and hands it to the system package
 * installer. downloadAndInstall first checks the URL, an in-progress flag and this app's
 * permission to install packages on the caller's thread, and only then queues the download. The
 * downloaded file is installed only if its package name and signing certificates match the
 * installed app. The isRunning flag is raised before the download starts and cleared on the main
 * thread on both success and failure. A request made while the flag is raised is refused with a
 * toast.
 */
package com.example.sadraseirco

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object AppUpdateInstaller {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * Volatile because it is raised on the calling thread and cleared inside callbacks posted to the
   * main looper.
   */
  @Volatile
  private var isRunning = false

  fun downloadAndInstall(context: Context, url: String) {
    // The application context is kept because the background task and posted callbacks outlive the
    // caller.
    val appContext = context.applicationContext
    val cleanUrl = url.trim()

    if (cleanUrl.isBlank()) {
      toast(appContext, R.string.app_update_invalid_url)
      return
    }

    if (isRunning) {
      toast(appContext, R.string.app_update_in_progress)
      return
    }

    // Without install permission the user is sent to this app's unknown-sources settings screen
    // and the call ends. Nothing resumes automatically after the permission is granted.
    if (!appContext.packageManager.canRequestPackageInstalls()) {
      toast(appContext, R.string.app_update_enable_unknown_sources)

      val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
        data = Uri.parse("package:${appContext.packageName}")
        // NEW_TASK is required because the activity is started from an application context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      appContext.startActivity(settingsIntent)
      return
    }

    isRunning = true
    toast(appContext, R.string.app_update_download_started)

    executor.execute {
      try {
        val apkFile = downloadApk(appContext, cleanUrl)

        mainHandler.post {
          isRunning = false
          launchInstall(appContext, apkFile)
        }
      } catch (_: Exception) {
        mainHandler.post {
          isRunning = false
          toast(appContext, R.string.app_update_download_failed)
        }
      }
    }
  }

  private fun downloadApk(context: Context, url: String): File {
    val updatesDir = File(context.cacheDir, "updates").apply { mkdirs() }
    // The fixed file name means each download overwrites the previous one in cache/updates.
    val apkFile = File(updatesDir, "driver-update.apk")

    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = 30_000
    connection.readTimeout = 120_000
    connection.instanceFollowRedirects = true
    connection.requestMethod = "GET"

    try {
      // An HTTP error status makes inputStream throw before the output file is opened, and the
      // exception propagates.
      connection.inputStream.use { input ->
        FileOutputStream(apkFile).use { output ->
          input.copyTo(output)
        }
      }
    } finally {
      connection.disconnect()
    }

    if (!apkFile.exists() || apkFile.length() == 0L) {
      throw IllegalStateException("Empty APK file")
    }

    // A mismatching archive is deleted so it does not linger in the cache.
    if (!matchesInstalledApp(context, apkFile)) {
      apkFile.delete()
      throw SecurityException("APK does not match the installed app")
    }

    return apkFile
  }

  @Suppress("DEPRECATION")
  private fun matchesInstalledApp(context: Context, apkFile: File): Boolean {
    val packageManager = context.packageManager
    val path = apkFile.absolutePath

    // On API 28 and later, each content signer of the archive must be a signing certificate of the
    // installed package. On older versions, the two signature sets must be equal.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val archive = packageManager.getPackageArchiveInfo(
        path,
        PackageManager.GET_SIGNING_CERTIFICATES
      ) ?: return false
      if (archive.packageName != context.packageName) return false
      val signers = archive.signingInfo?.apkContentsSigners ?: return false
      // isNotEmpty is needed because all() returns true for an empty array.
      signers.isNotEmpty() && signers.all {
        packageManager.hasSigningCertificate(
          context.packageName,
          it.toByteArray(),
          PackageManager.CERT_INPUT_RAW_X509
        )
      }
    } else {
      val archive = packageManager.getPackageArchiveInfo(
        path,
        PackageManager.GET_SIGNATURES
      ) ?: return false
      if (archive.packageName != context.packageName) return false
      val archiveSignatures = archive.signatures?.toSet() ?: return false
      val installedSignatures = packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_SIGNATURES
      ).signatures?.toSet() ?: return false
      // The emptiness check stops two empty sets from counting as a match.
      archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
    }
  }

  private fun launchInstall(context: Context, apkFile: File) {
    // getUriForFile throws unless the manifest declares a FileProvider with this authority whose
    // paths cover the updates directory.
    val apkUri = FileProvider.getUriForFile(
      context,
      "${context.packageName}.fileprovider",
      apkFile
    )

    val installIntent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(apkUri, "application/vnd.android.package-archive")
      // The read grant lets the installer open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    context.startActivity(installIntent)
    toast(context, R.string.app_update_install_prompt)
  }

  /**
   * Posting to the main looper lets the worker thread show toasts too.
   */
  private fun toast(context: Context, messageRes: Int) {
    mainHandler.post {
      Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
    }
  }
}
