/*
 * Stand-in for the driver API server (AppConfig.ANDROID_API_URL), which cannot be had here.
 * A small working replacement on 127.0.0.1 that keeps what it is told: trips, their points and
 * their start and end times. Tests and the launcher start it in-process and point the app at it
 * with the system property driver.api.url.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class DriverApiStub : AutoCloseable {

    data class Point(val lat: Double, val lng: Double, val timeMs: Long)

    data class Trip(
        val id: Long,
        val appId: String,
        val localTripKey: String?,
        val startTimeMs: Long,
        var endTimeMs: Long = 0L,
        val points: MutableList<Point> = mutableListOf()
    ) {
        val isOpen: Boolean get() = endTimeMs == 0L
    }

    private class ApiError(val code: String) : Exception(code)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var nextTripId = 1L

    /** Every trip opened, in order. */
    val trips = mutableListOf<Trip>()

    /** The action of every request received, in order (a sync batch counts once). */
    val actions = mutableListOf<String>()

    val url: String = "http://127.0.0.1:${server.address.port}/app_gate_android.php"

    init {
        server.createContext("/app_gate_android.php") { exchange -> handle(exchange) }
        server.start()
    }

    /** Points the app at this server. */
    fun install(): DriverApiStub = apply { System.setProperty("driver.api.url", url) }

    override fun close() {
        System.clearProperty("driver.api.url")
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val (code, reply) = try {
            val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            synchronized(this) { 200 to answer(request) }
        } catch (e: ApiError) {
            400 to JSONObject().put("ok", false).put("error", e.code)
        } catch (_: org.json.JSONException) {
            400 to JSONObject().put("ok", false).put("error", "invalid_json")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(request: JSONObject): JSONObject {
        val action = request.optString("action")
        val appId = request.optString("appID").ifBlank { throw ApiError("missing_app_id") }
        actions.add(action)
        return when (action) {
            "start_trip", "location", "end_trip" ->
                JSONObject().put("ok", true).put("tripID", applyEvent(appId, action, request).id)
            "sync_batch" -> syncBatch(appId, request.getJSONArray("events"))
            else -> throw ApiError("unknown_action")
        }
    }

    /** Applies one trip event and returns its trip. */
    private fun applyEvent(appId: String, action: String, event: JSONObject): Trip {
        val eventTime = event.getLong("eventTime")
        val key = event.optString("localTripKey").ifBlank { null }
        if (action == "start_trip") {
            // A replayed start of a trip already opened under its local key is not opened twice
            trips.firstOrNull { key != null && it.localTripKey == key }?.let { return it }
            if (trips.any { it.appId == appId && it.isOpen }) throw ApiError("trip_already_open")
            return Trip(nextTripId++, appId, key, eventTime).also { trips.add(it); addPoint(it, event) }
        }
        val tripId = event.optLong("tripID", 0L)
        val trip = trips.firstOrNull { if (tripId > 0L) it.id == tripId else key != null && it.localTripKey == key }
            ?: throw ApiError("trip_not_found")
        if (!trip.isOpen) throw ApiError("trip_closed")
        addPoint(trip, event)
        if (action == "end_trip") trip.endTimeMs = eventTime
        return trip
    }

    private fun addPoint(trip: Trip, event: JSONObject) {
        if (event.has("lat") && event.has("lng")) {
            trip.points.add(Point(event.getDouble("lat"), event.getDouble("lng"), event.getLong("eventTime")))
        }
    }

    private fun syncBatch(appId: String, events: JSONArray): JSONObject {
        val processed = JSONArray()
        val mappings = JSONObject()
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            val action = event.getString("action")
            if (action !in setOf("start_trip", "location", "end_trip")) continue
            val trip = try {
                applyEvent(appId, action, event)
            } catch (_: ApiError) {
                continue
            }
            processed.put(event.getLong("clientId"))
            event.optString("localTripKey").ifBlank { null }?.let { mappings.put(it, trip.id) }
        }
        return JSONObject().put("ok", true).put("processedClientIds", processed).put("tripMappings", mappings)
    }
}
