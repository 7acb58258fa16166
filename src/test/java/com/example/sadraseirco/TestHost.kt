/*
 * Plays the part of Android and the device in tests: network changes, granted permissions, the
 * battery exemption, delivery of started service intents, and a reset of process-wide singletons
 * between tests that share one JVM. Tests call newProcess first, then shape the device with
 * satisfySetup or setOnline. waitFor pumps the main looper while background work finishes.
 * webViewIn, request and string are lookup helpers for the UI tests.
 */
package com.example.sadraseirco

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.example.sadraseirco.location.DriverTripLocationService
import com.example.sadraseirco.location.TripPendingQueue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part in tests: network, permissions, started services and waiting. */
object TestHost {
    /**
     * A getter, so every use reads the application Robolectric built for the current test.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Clears what outlives a test in this JVM: the app's process-wide singletons. */
    fun newProcess() {
        // Each triple gives a class, a static field name and the value to store. The fields are
        // found by name through reflection, so renaming them in the app breaks this at runtime.
        for ((owner, field, value) in listOf(
            Triple(TripPendingQueue::class.java, "instance", null),
            Triple(DriverTripLocationService::class.java, "running", false),
            Triple(AppUpdateInstaller::class.java, "isRunning", false)
        )) {
            // A queue found in its slot is closed before the slot is set to null. The boolean
            // fields yield null from the safe cast, so nothing is closed for them.
            val slot = owner.getDeclaredField(field).apply { isAccessible = true }
            (slot.get(null) as? TripPendingQueue)?.close()
            slot.set(null, value)
        }
    }

    fun setOnline(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(manager)
        shadow.setDefaultNetworkActive(online)
        // When there is no active network, a ShadowNetwork with id 0 is made, so the callbacks
        // still get a network object.
        val network = manager.activeNetwork ?: ShadowNetwork.newInstance(0)
        // Going offline only marks the default network inactive; capabilities set earlier stay in
        // place.
        if (online) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Both INTERNET and VALIDATED are added, so a check that needs a validated connection
            // also sees the device as online.
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadow.setNetworkCapabilities(network, capabilities)
        }
        // toList copies the callbacks, so a callback that unregisters during the loop does not
        // disturb it.
        shadow.networkCallbacks.toList().forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }

    fun satisfySetup() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        )
        // The battery-optimization exemption is granted together with the three permissions.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** Android's part of startService: runs the next started service intent on [running] or a new service. */
    fun runStartedService(running: ServiceController<DriverTripLocationService>? = null): ServiceController<DriverTripLocationService> {
        // Takes the next unconsumed start intent. If there is none, the app never started a
        // service.
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        // With a running controller, the intent is attached to the same service instance;
        // otherwise a new service is built and created. Either way startCommand passes flags 0 and
        // start id 1, even on a second call.
        return (running?.withIntent(intent) ?: Robolectric.buildService(DriverTripLocationService::class.java, intent).create())
            .startCommand(0, 1)
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // Background work gets up to 15 seconds of wall time.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs work posted to the main thread before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Sleeping 20 ms between checks lets work on other threads progress.
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Depth-first search that returns the first WebView, or null if the tree has none.
     */
    fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    /**
     * A main-frame GET for the given url with no headers, the shape of request that a page load
     * failure reports.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun string(id: Int, vararg args: Any): String = (app as Context).getString(id, *args)
}
