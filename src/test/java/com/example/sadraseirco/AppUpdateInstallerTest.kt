/*
 * Tests AppUpdateInstaller through three entry points: direct calls, the JavaScript bridge and
 * WebPageClient link handling. A local HttpServer on a free port serves the download, but each
 * response first waits on the release latch. This lets a test hold a download open while it checks
 * the in-progress case. Robolectric shadows supply the package manager, toasts and started
 * activities, and CertificatePackageManager adds the signer check.
 */
package com.example.sadraseirco

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.example.sadraseirco.TestHost.app
import com.example.sadraseirco.TestHost.string
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppUpdateInstallerTest.CertificatePackageManager::class])
class AppUpdateInstallerTest {
    /** Robolectric's package manager lacks hasSigningCertificate: compares with the installed signers. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class CertificatePackageManager : ShadowApplicationPackageManager() {
        /**
         * Returns true when any signer in the installed package info has exactly these bytes; the
         * type argument is not used.
         */
        @Implementation
        protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean =
            app.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo!!.apkContentsSigners.any { it.toByteArray().contentEquals(certificate) }
    }

    /**
     * Stays at one until a test counts it down, so every request blocks until then.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 lets the system choose a free port, which apkUrl reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            release.await()
            // Declares a 4-byte body, the length of the array written on the next line.
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write(byteArrayOf(80, 75, 3, 4)) }
        }
        start()
    }
    private val apkUrl = "http://127.0.0.1:${server.address.port}/driver-2.0.apk"
    /**
     * Where the tests expect the installer to place the download; its absence after a refusal is
     * part of the checks.
     */
    private val apkFile get() = File(app.cacheDir, "updates/driver-update.apk")

    @Before
    fun setUp() = TestHost.newProcess()

    @After
    fun tearDown() = server.stop(0)

    /**
     * Idles the main looper first so work posted there, including any toast, has run before the
     * latest toast is read.
     */
    private fun toastAfterIdle(): String {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun blankLinkOrNoInstallPermissionDownloadsNothing() {
        // With install permission off, a blank link is rejected first. A valid link sent through
        // the bridge then shows the unknown-sources toast.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        AppUpdateInstaller.downloadAndInstall(app, "  ")
        assertEquals(string(R.string.app_update_invalid_url), toastAfterIdle())

        SadraSeirAppBridge(app, {}, {}).downloadAndInstallApk(apkUrl)
        assertEquals(string(R.string.app_update_enable_unknown_sources), toastAfterIdle())
        // Expected next activity: the unknown-sources settings for this package, with no file
        // written.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertFalse(apkFile.exists())
    }

    @Test
    fun apkOfAnotherAppIsDeletedAndOneDownloadRunsAtATime() {
        // The first call starts a download that blocks on the latch.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppUpdateInstaller.downloadAndInstall(app, apkUrl)
        assertEquals(string(R.string.app_update_download_started), toastAfterIdle())
        // A second call while the first is still held gets the in-progress toast instead of
        // starting another download.
        AppUpdateInstaller.downloadAndInstall(app, apkUrl)
        assertEquals(string(R.string.app_update_in_progress), toastAfterIdle())

        // No archive info is registered for the file in this test. After release, the expected
        // results are the failed toast, no file left behind and no started activity.
        release.countDown()
        TestHost.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == string(R.string.app_update_download_failed) }
        assertFalse(apkFile.exists())
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun apkLinkOfThisAppOpensTheInstaller() {
        // The installed app and the downloaded archive get the same signer bytes and package name,
        // so the archive matches in CertificatePackageManager.
        val signer = Signature(byteArrayOf(1, 2, 3, 4))
        val signed = { info: PackageInfo -> info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) } }
        signed(shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName))
        shadowOf(app.packageManager).setPackageArchiveInfo(apkFile.path, PackageInfo().apply { packageName = app.packageName; signed(this) })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Released before the request, so the download finishes without blocking.
        release.countDown()

        // True means WebPageClient takes over the APK link instead of letting the WebView load it.
        assertTrue(WebPageClient({}, {}, app, {}).shouldOverrideUrlLoading(null, TestHost.request(apkUrl)))
        TestHost.waitFor("the installer") { ShadowToast.getTextOfLatestToast() == string(R.string.app_update_install_prompt) }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The file is handed out through this app's fileprovider authority with read permission
        // granted, not as a plain file path.
        assertEquals("content://${app.packageName}.fileprovider/updates/driver-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
