/*
 * Sends driver trip events to the driver API as JSON POSTs and turns the replies into result
 * objects. startTrip, endTrip and sendLocation build a body from basePayload and appendLocation
 * and go through post, which yields a DriverApiResult. syncBatch packs queued events into one
 * events array and yields a DriverApiBatchResult. Both paths open a new connection, write the
 * body, read the reply by status and parse it, mapping failures to codes such as network_error,
 * invalid_response or http_<status>, which isRetriable then classifies.
 */
package com.example.sadraseirco.location

import android.content.Context
import android.location.Location
import com.example.sadraseirco.AppConfig
import com.example.sadraseirco.InstallationIdProvider
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object DriverApiClient {
    /**
     * The trip has no server id yet, so the payload carries only action, appID, eventTime and
     * location, and parseResponse takes tripID from the reply.
     */
    fun startTrip(context: Context, location: Location?, eventTimeMs: Long): DriverApiResult {
        val payload = basePayload(context, "start_trip").apply {
            put("eventTime", eventTimeMs)
            appendLocation(this, location, eventTimeMs)
        }
        return post(payload)
    }

    fun endTrip(
        context: Context,
        tripId: Long,
        location: Location?,
        eventTimeMs: Long,
        localTripKey: String?
    ): DriverApiResult {
        val payload = basePayload(context, "end_trip").apply {
            put("eventTime", eventTimeMs)
            // A tripId of 0 or less is left out, so only localTripKey, when given, names the trip
            // to the server.
            if (tripId > 0) put("tripID", tripId)
            if (localTripKey != null) put("localTripKey", localTripKey)
            appendLocation(this, location, eventTimeMs)
        }
        return post(payload)
    }

    fun sendLocation(
        context: Context,
        tripId: Long,
        location: Location,
        eventTimeMs: Long,
        localTripKey: String?
    ): DriverApiResult {
        val payload = basePayload(context, "location").apply {
            put("eventTime", eventTimeMs)
            if (tripId > 0) put("tripID", tripId)
            if (localTripKey != null) put("localTripKey", localTripKey)
            appendLocation(this, location, eventTimeMs)
            if (location.hasSpeed()) put("speed", location.speed.toDouble())
        }
        return post(payload)
    }

    fun syncBatch(
        context: Context,
        events: List<QueuedTripEvent>
    ): DriverApiBatchResult {
        val payload = basePayload(context, "sync_batch")
        val eventsJson = JSONArray()
        // clientId carries the event's id. Optional fields are left out when null rather than sent
        // as JSON null.
        events.forEach { event ->
            val item = JSONObject()
                .put("clientId", event.id)
                .put("localTripKey", event.localTripKey)
                .put("action", event.action)
                .put("eventTime", event.eventTimeMs)
            if (event.serverTripId > 0) item.put("tripID", event.serverTripId)
            event.lat?.let { item.put("lat", it) }
            event.lng?.let { item.put("lng", it) }
            event.accuracy?.let { item.put("accuracy", it) }
            event.speed?.let { item.put("speed", it) }
            eventsJson.put(item)
        }
        payload.put("events", eventsJson)

        val connection = openConnection()
        return try {
            writePayload(connection, payload)
            val code = connection.responseCode
            // Non-2xx replies are read from errorStream so the server's JSON error can still be
            // parsed. If that stream is null the body is empty, JSONObject("") throws, and the
            // result is invalid_response for 2xx or, for example, http_500.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() } }.orEmpty()
            parseBatchResponse(body, code)
        } catch (_: Exception) {
            DriverApiBatchResult(ok = false, error = "network_error")
        } finally {
            connection.disconnect()
        }
    }

    // Missing errors, network/parse failures and server-side (5xx or no status) errors can be retried.
    fun isRetriable(error: String?): Boolean {
        if (error.isNullOrBlank()) return true
        // For example, http_503 and http_0 give true, while http_404 or any other error string
        // from the server gives false.
        return error == "network_error" || error == "invalid_response" || error.startsWith("http_5") || error == "http_0"
    }

    private fun basePayload(context: Context, action: String): JSONObject =
        JSONObject()
            .put("action", action)
            .put("appID", InstallationIdProvider.get(context))

    private fun appendLocation(payload: JSONObject, location: Location?, eventTimeMs: Long) {
        // timestamp is always set to eventTimeMs, even with no fix; lat, lng and accuracy are
        // added only for a non-null location.
        payload.put("timestamp", eventTimeMs)
        if (location == null) return
        payload.put("lat", location.latitude)
        payload.put("lng", location.longitude)
        if (location.hasAccuracy()) payload.put("accuracy", location.accuracy.toDouble())
    }

    /**
     * Uses the same request and read sequence as syncBatch but parses into a single
     * DriverApiResult. Any exception while writing, connecting or reading becomes network_error.
     */
    private fun post(payload: JSONObject): DriverApiResult {
        val connection = openConnection()
        return try {
            writePayload(connection, payload)
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText() } }.orEmpty()
            parseResponse(body, code)
        } catch (_: Exception) {
            DriverApiResult(ok = false, error = "network_error")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Each call opens a new connection, which its caller disconnects in finally. Timeouts are 15 s
     * to connect and 30 s per read.
     */
    private fun openConnection(): HttpURLConnection =
        (URL(AppConfig.driverApiUrl()).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ExampleDriverApp")
        }

    private fun writePayload(connection: HttpURLConnection, payload: JSONObject) {
        // Closing the writer flushes the body and closes the output stream, and this has to happen
        // before responseCode is read.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(payload.toString())
        }
    }

    private fun parseResponse(body: String, httpCode: Int): DriverApiResult =
        try {
            val json = JSONObject(body)
            val ok = json.optBoolean("ok", false)
            val tripId = json.optLong("tripID", 0L)
            val error = json.optString("error", "").ifBlank { null }
            // When the reply has neither ok nor error on a non-2xx status, a code like http_404 is
            // made up. A 2xx reply with ok false and no error keeps error null, which isRetriable
            // treats as retriable.
            if (!ok && error == null && httpCode !in 200..299) {
                DriverApiResult(ok = false, error = "http_$httpCode")
            } else {
                DriverApiResult(ok = ok, tripId = tripId, error = error)
            }
        } catch (_: Exception) {
            // An unparseable body maps to invalid_response on 2xx and to http_<status> otherwise,
            // so an HTML 502 page becomes http_502.
            DriverApiResult(ok = false, error = if (httpCode in 200..299) "invalid_response" else "http_$httpCode")
        }

    private fun parseBatchResponse(body: String, httpCode: Int): DriverApiBatchResult =
        try {
            val json = JSONObject(body)
            val ok = json.optBoolean("ok", false)
            val error = json.optString("error", "").ifBlank { null }
            val processed = mutableListOf<Long>()
            val processedArray = json.optJSONArray("processedClientIds")
            if (processedArray != null) {
                for (i in 0 until processedArray.length()) {
                    // getLong throws on a non-numeric entry, which sends the whole reply to the
                    // catch below.
                    processed.add(processedArray.getLong(i))
                }
            }
            val mappings = mutableMapOf<String, Long>()
            val mappingsObj = json.optJSONObject("tripMappings")
            if (mappingsObj != null) {
                val keys = mappingsObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    mappings[key] = mappingsObj.getLong(key)
                }
            }
            // Follows the same rule as parseResponse; in this branch the parsed processed ids and
            // mappings are not returned.
            if (!ok && error == null && httpCode !in 200..299) {
                DriverApiBatchResult(ok = false, error = "http_$httpCode")
            } else {
                DriverApiBatchResult(ok = ok, processedClientIds = processed, tripMappings = mappings, error = error)
            }
        } catch (_: Exception) {
            DriverApiBatchResult(ok = false, error = if (httpCode in 200..299) "invalid_response" else "http_$httpCode")
        }
}
