/*
 * Tests the trip rules without UI. LocationSendPolicy decides when a fix is sent. DriverApiClient
 * turns HTTP answers into error codes and decides which are retriable. TripPendingQueue keeps
 * order and deletes by id. HTTP cases run against a real local HttpServer, whose address reaches
 * the client through the driver.api.url property for the length of one call.
 */
package com.example.sadraseirco

import android.location.Location
import com.example.sadraseirco.TestHost.app
import com.example.sadraseirco.location.DriverApiClient
import com.example.sadraseirco.location.LocationSendPolicy
import com.example.sadraseirco.location.TripPendingQueue
import com.example.sadraseirco.location.TripSyncManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripRulesTest {
    @Before
    fun setUp() = TestHost.newProcess()

    /**
     * Fixes differ only in latitude. A step of 0.0001 degree is about 11 m, so 35.7 to 35.7002 is
     * about 22 m. A null accuracy leaves the Location without an accuracy.
     */
    private fun fix(latitude: Double, accuracy: Float? = 5f) = Location("gps").apply {
        this.latitude = latitude
        longitude = 51.4
        if (accuracy != null) this.accuracy = accuracy
    }

    @Test
    fun sendPolicyNeedsAccuracyIntervalDistanceAndAReference() {
        val policy = LocationSendPolicy()
        // A start with a null fix at time 0 leaves the policy with no reference point.
        policy.onTripStarted(null, 0L)
        assertFalse("no reference", policy.shouldSend(fix(35.7002), 10_000L))
        policy.ensureAnchor(fix(35.7, accuracy = 50f))
        assertFalse("an inaccurate fix is no anchor", policy.shouldSend(fix(35.7002), 10_000L))
        policy.ensureAnchor(fix(35.7))
        // With the anchor at 35.7, a fix about 22 m away at 10 000 ms passes every rule.
        assertTrue(policy.shouldSend(fix(35.7002), 10_000L))
        assertFalse("too soon after the start", policy.shouldSend(fix(35.7002), 4_999L))
        assertFalse("11 m away", policy.shouldSend(fix(35.7001), 10_000L))
        // Accuracy above 30, an accuracy of zero and a missing accuracy are all rejected, even
        // though distance and time pass.
        for (accuracy in listOf(31f, 0f, null)) {
            assertFalse("accuracy $accuracy", policy.shouldSend(fix(35.7002, accuracy), 10_000L))
        }
        // recordSent moves the reference to 35.7002, so the fix at 35.7004 is again about 22 m
        // away.
        policy.recordSent(fix(35.7002), 10_000L)
        // With the last send at 10 000 ms, 14 999 is refused and 15 000 is allowed. The interval
        // is therefore at least 5 000 ms, and the boundary itself counts.
        assertFalse("too soon after the last send", policy.shouldSend(fix(35.7004), 14_999L))
        assertTrue(policy.shouldSend(fix(35.7004), 15_000L))
    }

    /** Runs [call] against a server that answers every request with [code] and [body]. */
    private fun <T> withServerAnswering(code: Int, body: String, call: () -> T): T {
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer that the response has no body; otherwise the length
            // must match the bytes written.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1L else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("driver.api.url", "http://127.0.0.1:${server.address.port}/")
        try {
            return call()
        } finally {
            // The server stops and the property is cleared even if the call throws, so later tests
            // never reach a dead port.
            server.stop(0)
            System.clearProperty("driver.api.url")
        }
    }

    @Test
    fun apiErrorsAreReadAndSortedIntoRetriableOrNot() {
        // Each case is a status, a body and the expected error. A 5xx keeps its http code whatever
        // the body, an unparseable 200 gives invalid_response, and a 400 with a JSON error passes
        // that error through.
        val cases = listOf(
            Triple(500, "<html>down</html>", "http_500"),
            Triple(503, """{"ok":false}""", "http_503"),
            Triple(200, "not json", "invalid_response"),
            Triple(400, """{"ok":false,"error":"trip_not_found"}""", "trip_not_found"),
            Triple(404, "", "http_404")
        )
        for ((code, body, error) in cases) {
            val result = withServerAnswering(code, body) { DriverApiClient.sendLocation(app, 1L, fix(35.7), 1L, null) }
            assertEquals("$code $body", error, result.error)
            // An error is retriable exactly when the status was 5xx or 200, so invalid_response is
            // retried while trip_not_found and http_404 are not.
            assertEquals("$code $body", code >= 500 || code == 200, DriverApiClient.isRetriable(result.error))
        }
        // A rejected batch with no body reports its HTTP code, not a network error
        assertEquals("http_400", withServerAnswering(400, "") { DriverApiClient.syncBatch(app, emptyList()) }.error)
        // A 200 answer with ok true yields its tripID field, here 7.
        assertEquals(7L, withServerAnswering(200, """{"ok":true,"tripID":7}""") {
            DriverApiClient.startTrip(app, null, 1L)
        }.tripId)
        assertTrue(DriverApiClient.isRetriable(null) && DriverApiClient.isRetriable("network_error"))
        assertFalse(DriverApiClient.isRetriable("http_404"))
    }

    @Test
    fun queueKeepsOrderAndDeletesOnlyTheGivenIds() {
        val queue = TripPendingQueue.get(app)
        // getAllPending returns the ids in the same order the events were queued.
        val ids = listOf(
            queue.enqueue("local-1", 0L, "start_trip", 1L),
            queue.enqueue("local-1", 0L, "location", 2L, fix(35.7), 3.5),
            queue.enqueue("local-1", 0L, "end_trip", 3L)
        )
        val pending = queue.getAllPending()
        assertEquals(ids, pending.map { it.id })
        assertNull(pending[0].lat)
        // The event without a fix stores no latitude, while the location event stores the fix's
        // accuracy of 5.
        assertEquals(5.0, pending[1].accuracy!!, 0.0)

        // A failed batch keeps every event
        TestHost.setOnline(true)
        assertFalse(withServerAnswering(502, "bad gateway") { TripSyncManager.sync(app) })
        assertEquals(3, queue.count())

        // An empty id list deletes nothing. The next call removes the first and last events and
        // keeps only the location.
        queue.deleteByIds(emptyList())
        queue.deleteByIds(listOf(ids[0], ids[2]))
        assertEquals(listOf("location"), queue.getAllPending().map { it.action })
    }
}
