/*
 * Runs the trip location service end to end against DriverApiStub, with the test playing Android
 * and Play services. Each test starts with reset singletons, setup satisfied and the network
 * online. TripActionEvents are collected into a list as they are emitted. startTrip and endTrip go
 * through TripLocationController, deliver the service intent and wait for the matching event.
 * handFixes waits for tracking, sleeps past the minimum send interval and feeds fixes into the
 * service's location callback.
 */
package com.example.sadraseirco

import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import com.example.sadraseirco.TestHost.app
import com.example.sadraseirco.TestHost.string
import com.example.sadraseirco.TestHost.waitFor
import com.example.sadraseirco.location.DriverApiClient
import com.example.sadraseirco.location.DriverTripLocationService
import com.example.sadraseirco.location.LocationTrackingConfig
import com.example.sadraseirco.location.TripActionEvent
import com.example.sadraseirco.location.TripActionEvents
import com.example.sadraseirco.location.TripLocationController
import com.example.sadraseirco.location.TripPendingQueue
import com.example.sadraseirco.location.TripStateStore
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.DriverApiStub

@RunWith(RobolectricTestRunner::class)
class TripServiceTest {
    /**
     * Installed when the instance is built, before setUp. It is a var so the outage test can
     * replace it; tearDown closes whichever stub is current.
     */
    private var stub = DriverApiStub().install()
    private val events = mutableListOf<TripActionEvent>()
    private lateinit var collector: Job
    /**
     * A getter, so it returns the instance created after newProcess cleared the old one.
     */
    private val queue get() = TripPendingQueue.get(app)

    @Before
    fun setUp() {
        TestHost.newProcess()
        TestHost.satisfySetup()
        TestHost.setOnline(true)
        // Unconfined starts collecting at once in this thread and later runs on whichever thread
        // emits, so no dispatcher needs pumping.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { TripActionEvents.events.collect { events.add(it) } }
    }

    @After
    fun tearDown() {
        // Cancelling stops the collector from adding events after this test ends.
        collector.cancel()
        stub.close()
    }

    private fun startTrip(): ServiceController<DriverTripLocationService> {
        assertTrue(TripLocationController.startTrip(app))
        // The first event is the start's outcome, whether the start went online, was queued or
        // failed.
        return TestHost.runStartedService().also { waitFor("the start") { events.isNotEmpty() } }
    }

    private fun endTrip(service: ServiceController<DriverTripLocationService>): TripActionEvent {
        assertTrue(TripLocationController.endTrip(app))
        TestHost.runStartedService(service)
        // The wait ends only when the last event is an EndCompleted.
        waitFor("the end") { events.last() is TripActionEvent.EndCompleted }
        return events.last()
    }

    /** The host's part: Play services hands fixes to the service's callback. */
    private fun handFixes(service: ServiceController<DriverTripLocationService>, vararg latitudes: Double) {
        // Reads a private field of the running service instance by name.
        val field = { name: String ->
            DriverTripLocationService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service.get())
        }
        waitFor("tracking") { field("tracking") == true }
        // Sleeping past the minimum send interval keeps the second fix from being refused as too
        // soon after the start.
        Thread.sleep(LocationTrackingConfig.MIN_SEND_INTERVAL_MS + 100)
        val callback = field("locationCallback") as LocationCallback
        for (latitude in latitudes) {
            // Each fix has accuracy 5 and the same longitude, so only latitude changes the
            // distance.
            val fix = Location("gps").apply { this.latitude = latitude; longitude = 51.4; accuracy = 5f }
            callback.onLocationResult(LocationResult.create(listOf(fix)))
        }
    }

    /**
     * Null when no notification with the tracking id has been posted.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(LocationTrackingConfig.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TEXT)

    @Test
    fun onlineTripReportsStartLocationAndEnd() {
        val service = startTrip()
        val trip = stub.trips.single()
        // An online start reports success with the server's id and start time, and those values
        // are stored.
        assertEquals(TripActionEvent.StartCompleted(true, trip.id, trip.startTimeMs), events.single())
        assertEquals(trip.id, TripStateStore.tripId(app))
        assertEquals(trip.startTimeMs, TripStateStore.tripStartTimeMs(app))
        assertTrue(TripStateStore.localTripKey(app) != null)
        assertEquals(string(R.string.trip_notification_text), notificationText())

        // The first fix is the anchor; the next, 22 m on, is sent
        handFixes(service, 35.7, 35.7002)
        waitFor("the location") { stub.trips.single().points.isNotEmpty() }
        // Exactly one point arrives, carrying the second fix's latitude.
        assertEquals(35.7002, trip.points.single().lat, 1e-9)

        val ended = endTrip(service)
        assertEquals(TripActionEvent.EndCompleted(true, trip.id, trip.endTimeMs), ended)
        assertEquals(listOf("start_trip", "location", "end_trip"), stub.actions)
        // The service stops itself after the end, so the test waits for the running flag before
        // the final check.
        waitFor("the service to stop") { !DriverTripLocationService.isRunning() }
        assertFalse(TripStateStore.isActive(app) || DriverTripLocationService.isRunning())
    }

    @Test
    fun offlineStartIsQueuedAndSyncedWhenTheNetworkReturns() {
        TestHost.setOnline(false)
        startTrip()
        // An offline start still completes locally: no online success, trip id 0, and the locally
        // stored start time.
        assertEquals(TripActionEvent.StartCompleted(false, 0L, TripStateStore.tripStartTimeMs(app)), events.single())
        assertEquals(0L, TripStateStore.tripId(app))
        assertEquals(listOf("start_trip"), queue.getAllPending().map { it.action })
        // The offline notification shows 1 pending event.
        assertEquals(string(R.string.trip_notification_text_offline_pending, 1), notificationText())

        TestHost.setOnline(true)
        // The notification returning to the plain online text marks the end of the sync.
        waitFor("the sync") { notificationText() == string(R.string.trip_notification_text) }
        assertEquals(listOf("sync_batch"), stub.actions)
        // The queued start reached the server in one sync_batch that carried the local trip key,
        // and the server's id replaced 0.
        assertEquals(TripStateStore.localTripKey(app), stub.trips.single().localTripKey)
        assertEquals(stub.trips.single().id, TripStateStore.tripId(app))
        assertFalse(TripStateStore.isOfflinePending(app) || queue.hasPending())
    }

    @Test
    fun serverOutageQueuesEveryEventUntilTheNextSync() {
        stub.close()
        val service = startTrip()
        // With no stub installed, the start cannot reach the server, so the trip becomes
        // offline-pending.
        assertTrue(TripStateStore.isOfflinePending(app))
        handFixes(service, 35.7, 35.7002)
        // A count of 2 means the queued start plus the one location that passed the send policy.
        waitFor("the queued location") { queue.count() == 2 }
        // The end still completes but reports no online success, and end_trip is queued after the
        // other two events.
        assertFalse((endTrip(service) as TripActionEvent.EndCompleted).onlineSuccess)
        assertEquals(listOf("start_trip", "location", "end_trip"), queue.getAllPending().map { it.action })
        assertFalse(TripStateStore.isActive(app))

        // A new stub holds no trips, so the whole trip is created from the queue.
        stub = DriverApiStub().install()
        // No wait follows this call, so the sync has finished by the time it returns.
        TripLocationController.syncPendingIfOnline(app)
        val trip = stub.trips.single()
        // The server stores only the sent fix; the anchor was never queued.
        assertEquals(listOf(35.7002), trip.points.map { it.lat })
        assertFalse(trip.isOpen || queue.hasPending())
    }

    @Test
    fun refusedStartFailsWithoutATrip() {
        // This installation already has an open trip on the server
        assertTrue(DriverApiClient.startTrip(app, null, 1_000L).ok)
        startTrip()
        // A refused start emits only StartFailed. The service then stops and leaves no active trip
        // and no queued event.
        assertEquals(TripActionEvent.StartFailed, events.single())
        waitFor("the service to stop") { !DriverTripLocationService.isRunning() }
        assertFalse(TripStateStore.isActive(app) || queue.hasPending() || DriverTripLocationService.isRunning())
    }

    @Test
    fun storedTripIsResumedUnderItsIds() {
        val tripId = DriverApiClient.startTrip(app, null, 1_000L).tripId
        // Stores an active trip with the server's id, local key local-1 and start time 1 000 ms.
        TripStateStore.setActive(app, true, tripId, "local-1", 1_000L)
        // Resuming only sends a service intent, which runStartedService then delivers.
        TripLocationController.resumeTripIfNeeded(app)
        val service = TestHost.runStartedService()
        handFixes(service, 35.7, 35.7002)
        waitFor("the location") { stub.trips.single().points.isNotEmpty() }
        // The only start_trip is the direct call above; resuming sends none, and the location goes
        // under the stored id.
        assertEquals(listOf("start_trip", "location"), stub.actions)

        TestHost.setOnline(false)
        waitFor("the offline text") { notificationText() == string(R.string.trip_notification_text_offline) }
        // Losing the network changes only the notification text; no new service start is sent.
        assertNull(shadowOf(app).nextStartedService)
    }
}
