/*
 * Tests the WebView panel that MainActivity shows once setup is satisfied, calling the JavaScript
 * bridge from the test rather than from page script. launchPanel finds the WebView by walking the
 * activity's view tree. The bridge getter reads the interface registered under SadraSeirApp from
 * that WebView's shadow, so it works only after launchPanel. The tests cover the loaded URL and
 * settings, trip controls that follow login state, the inactive-account screen, the offline screen
 * and its sync on reconnect, main-frame load errors, and a full trip start and end through the
 * location service.
 */
package com.example.sadraseirco

import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.sadraseirco.TestHost.string
import com.example.sadraseirco.location.TripPendingQueue
import com.example.sadraseirco.location.TripStateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DriverApiStub

@RunWith(RobolectricTestRunner::class)
class DriverPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var webView: WebView
    /**
     * The getter runs on every access, so it always reads the WebView that the latest launchPanel
     * stored.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("SadraSeirApp") as SadraSeirAppBridge

    @Before
    fun setUp() {
        TestHost.newProcess()
        TestHost.satisfySetup()
    }

    private fun launchPanel() {
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            // The non-null assertion fails the test if the activity's views hold no WebView.
            webView = TestHost.webViewIn(it.window.decorView)!!
        }
    }

    @Test
    fun panelLoadsWithTheInstallationIdAndShowsTripControlsOnceLoggedIn() {
        TestHost.setOnline(true)
        launchPanel()
        val loaded = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals(InstallationIdProvider.get(TestHost.app), loaded.getQueryParameter("appID"))
        assertEquals("35", loaded.getQueryParameter("sdk"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(AppConfig.USER_AGENT_SUFFIX))

        compose.onNodeWithText(string(R.string.trip_start)).assertDoesNotExist()
        // Login state sent through the bridge toggles the start button both ways, so the test
        // checks it appearing and then disappearing again.
        bridge.setDriverLoggedIn(true)
        compose.onNodeWithText(string(R.string.trip_start)).assertExists()
        bridge.setDriverLoggedIn(false)
        compose.onNodeWithText(string(R.string.trip_start)).assertDoesNotExist()
    }

    @Test
    fun inactiveAccountShowsTheCellAndLogsOut() {
        TestHost.setOnline(true)
        launchPanel()
        // The cell number is passed with spaces around it but is found without them, so the screen
        // shows the trimmed value.
        bridge.setDriverAccountInactive(" 09120000000 ")
        compose.onNodeWithText(string(R.string.account_inactive_title)).assertExists()
        compose.onNodeWithText("09120000000").assertExists()

        compose.onNodeWithText(string(R.string.account_inactive_retry)).performClick()
        assertEquals(AppConfig.panelUrl(TestHost.app), shadowOf(webView).lastLoadedUrl)
        bridge.setDriverAccountActive()
        compose.onNodeWithText(string(R.string.account_inactive_title)).assertDoesNotExist()

        // A null cell still shows the inactive screen, only without the cell label row.
        bridge.setDriverAccountInactive(null)
        compose.onNodeWithText(string(R.string.account_inactive_cell_label)).assertDoesNotExist()
        compose.onNodeWithText(string(R.string.account_inactive_logout)).performClick()
        // Logout loads the logout URL and also dismisses the inactive screen.
        assertEquals(AppConfig.logoutUrl(TestHost.app), shadowOf(webView).lastLoadedUrl)
        compose.onNodeWithText(string(R.string.account_inactive_title)).assertDoesNotExist()
    }

    @Test
    fun offlineShowsNoInternetAndSyncsTheQueueWhenBackOnline() {
        // An active offline trip plus one queued start_trip make the no-internet screen show the
        // pending-trip message.
        TripStateStore.setActiveOffline(TestHost.app, "local-1", 1_000L)
        TripPendingQueue.get(TestHost.app).enqueue("local-1", 0L, "start_trip", 1_000L)
        TestHost.setOnline(false)
        launchPanel()
        compose.onNodeWithText(string(R.string.no_internet_title)).assertExists()
        compose.onNodeWithText(string(R.string.no_internet_trip_pending_message)).assertExists()
        // Pressing retry while still offline leaves the no-internet screen in place.
        compose.onNodeWithText(string(R.string.retry)).performClick()
        compose.onNodeWithText(string(R.string.no_internet_title)).assertExists()

        DriverApiStub().install().use { stub ->
            TestHost.setOnline(true)
            // Going online is the only trigger here. The stub records one sync_batch, and the
            // stored trip id becomes the id of the server's only trip.
            TestHost.waitFor("the queue to be sent") { TripPendingQueue.get(TestHost.app).count() == 0 }
            assertEquals(listOf("sync_batch"), stub.actions)
            assertEquals(stub.trips.single().id, TripStateStore.tripId(TestHost.app))
        }
        compose.onNodeWithText(string(R.string.no_internet_title)).assertDoesNotExist()
    }

    @Test
    fun mainFrameErrorShowsTheErrorScreenAndRetryReloads() {
        TestHost.setOnline(true)
        launchPanel()
        // A main-frame request for the panel base URL with a null error is enough to raise the
        // error screen.
        webView.webViewClient.onReceivedError(webView, TestHost.request(AppConfig.PANEL_BASE_URL), null)
        compose.onNodeWithText(string(R.string.page_load_error_title)).assertExists()
        compose.onNodeWithText(string(R.string.retry)).performClick()
        compose.onNodeWithText(string(R.string.page_load_error_title)).assertDoesNotExist()
        // Retry hides the error screen and calls WebView.reload exactly once.
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    /**
     * The whole body runs inside the stub's use block, so the stub is closed even when an
     * assertion fails.
     */
    @Test
    fun startAndEndTripFromThePanel() = DriverApiStub().install().use { stub ->
        TestHost.setOnline(true)
        launchPanel()
        bridge.setDriverLoggedIn(true)
        compose.onNodeWithText(string(R.string.trip_start)).performClick()
        compose.onNodeWithText(string(R.string.trip_action_loading)).assertExists()
        // Robolectric does not run started services by itself, so the intent sent by the start
        // click is delivered here. The loading label above shows that the click alone did not
        // finish the start.
        val service = TestHost.runStartedService()
        TestHost.waitFor("the start status page") { shadowOf(webView).lastLoadedUrl.contains("type=start") }
        val started = Uri.parse(shadowOf(webView).lastLoadedUrl)
        assertEquals("start", started.getQueryParameter("type"))
        // The start status page carries the id of the only trip the stub holds.
        assertEquals(stub.trips.single().id.toString(), started.getQueryParameter("tripID"))

        compose.onNodeWithText(string(R.string.trip_end)).performClick()
        // The end intent goes to the same service controller, so it acts on the trip that service
        // is tracking.
        TestHost.runStartedService(service)
        TestHost.waitFor("the end status page") { shadowOf(webView).lastLoadedUrl.contains("type=end") }
        compose.onNodeWithText(string(R.string.trip_start)).assertExists()
        assertEquals(listOf("start_trip", "end_trip"), stub.actions)
        assertTrue(!stub.trips.single().isOpen)
    }
}
