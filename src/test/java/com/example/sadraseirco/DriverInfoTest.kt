/*
 * Tests the driver info screen: each test resets the app's singletons, satisfies setup, launches
 * MainActivity and opens the info screen. One test checks the installation id, the version and the
 * back button. The other queues two events while offline, checks the waiting state, then installs
 * DriverApiStub, goes online and presses refresh until the queue is empty.
 */
package com.example.sadraseirco

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.example.sadraseirco.TestHost.string
import com.example.sadraseirco.location.TripPendingQueue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DriverApiStub

@RunWith(RobolectricTestRunner::class)
class DriverInfoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Resetting the singletons first means the queue starts empty, so the pending count on
        // screen comes only from this test's events.
        TestHost.newProcess()
        // With every setup item granted, MainActivity skips the checklist, so the info-open button
        // can be found right after launch.
        TestHost.satisfySetup()
    }

    private fun openInfo() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(string(R.string.driver_info_open)).performClick()
    }

    @Test
    fun showsTheInstallationIdAndVersionAndGoesBack() {
        openInfo()
        compose.onNodeWithText(string(R.string.driver_info_installation_id, InstallationIdProvider.get(TestHost.app))).assertExists()
        compose.onNodeWithText(string(R.string.driver_info_version_label, "1.0")).assertExists()
        compose.onNodeWithText(string(R.string.driver_info_back)).performClick()
        compose.onNodeWithText(string(R.string.driver_info_open)).assertExists()
    }

    @Test
    fun queuedEventsWaitForTheNetworkAndRefreshSendsThem() {
        val queue = TripPendingQueue.get(TestHost.app)
        // Two events for the same local trip key with trip id 0: start at 1 000 ms and end at 2
        // 000 ms. Together they give the pending count of 2.
        queue.enqueue("local-1", 0L, "start_trip", 1_000L)
        queue.enqueue("local-1", 0L, "end_trip", 2_000L)
        TestHost.setOnline(false)
        openInfo()
        compose.onNodeWithText(string(R.string.driver_info_pending_count, 2)).assertExists()
        compose.onNodeWithText(string(R.string.driver_info_sync_state, string(R.string.driver_info_sync_waiting_network)))
            .assertExists()

        // The stub is closed when the use block ends, so its trips are read inside it. A single
        // trip ending at 2 000 shows that the queued end_trip timestamp reached the server.
        DriverApiStub().install().use { stub ->
            TestHost.setOnline(true)
            compose.onNodeWithText(string(R.string.driver_info_refresh)).performScrollTo().performClick()
            TestHost.waitFor("the refresh") { queue.count() == 0 }
            assertEquals(2_000L, stub.trips.single().endTimeMs)
        }
        // Once the queue is empty, the count reads 0 and the sync state switches to clear.
        compose.onNodeWithText(string(R.string.driver_info_pending_count, 0)).performScrollTo().assertExists()
        compose.onNodeWithText(string(R.string.driver_info_sync_state, string(R.string.driver_info_sync_clear)))
            .assertExists()
    }
}
