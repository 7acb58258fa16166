/*
 * Keeps trip events in an on-device SQLite table so they survive restarts until they are removed.
 * The class has one shared instance per process. Callers add rows with enqueue, read them all back
 * in insertion order with getAllPending, and then remove the rows that were handled with
 * deleteByIds. count and hasPending show whether any rows are still waiting.
 */
package com.example.sadraseirco.location

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location

/**
 * The constructor is private, so instances come only from get, and every caller shares one open
 * database helper.
 */
class TripPendingQueue private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "driver_trip_pending.db"
        private const val DB_VERSION = 1
        private const val TABLE_NAME = "pending_trip_events"

        /**
         * Volatile makes an instance set by one thread visible to the unlocked first check in get
         * on other threads.
         */
        @Volatile
        private var instance: TripPendingQueue? = null

        fun get(context: Context): TripPendingQueue =
            instance ?: synchronized(this) {
                // The second null check runs under the lock, so two threads that both missed the
                // first check still create only one helper.
                instance ?: TripPendingQueue(context).also { instance = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_NAME (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                local_trip_key TEXT NOT NULL,
                server_trip_id INTEGER NOT NULL DEFAULT 0,
                action TEXT NOT NULL,
                event_time_ms INTEGER NOT NULL,
                queued_at_ms INTEGER NOT NULL,
                lat REAL,
                lng REAL,
                accuracy REAL,
                speed REAL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_pending_event_time ON $TABLE_NAME (id ASC)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table along with all queued rows and then rebuilds it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    /**
     * Enqueue a trip action.
     * Returns the row ID.
     */
    fun enqueue(
        localTripKey: String,
        serverTripId: Long,
        action: String,
        eventTimeMs: Long,
        location: Location? = null,
        speed: Double? = null
    ): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("local_trip_key", localTripKey)
            put("server_trip_id", serverTripId)
            put("action", action)
            put("event_time_ms", eventTimeMs)
            // queued_at_ms records when the row was written, which can differ from the
            // caller-supplied event time if the event was recorded earlier.
            put("queued_at_ms", System.currentTimeMillis())
            // With no location, lat, lng and accuracy stay NULL; a location without accuracy
            // stores lat and lng but leaves accuracy NULL.
            location?.let {
                put("lat", it.latitude)
                put("lng", it.longitude)
                if (it.hasAccuracy()) put("accuracy", it.accuracy.toDouble())
            }
            if (speed != null) put("speed", speed)
        }
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        return db.insert(TABLE_NAME, null, values)
    }

    fun getAllPending(): List<QueuedTripEvent> {
        val db = readableDatabase
        val events = mutableListOf<QueuedTripEvent>()
        // Sorting by the AUTOINCREMENT id returns rows in the order they were enqueued.
        db.query(
            TABLE_NAME,
            null,
            null,
            null,
            null,
            null,
            "id ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(
                    QueuedTripEvent(
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        localTripKey = cursor.getString(cursor.getColumnIndexOrThrow("local_trip_key")),
                        serverTripId = cursor.getLong(cursor.getColumnIndexOrThrow("server_trip_id")),
                        action = cursor.getString(cursor.getColumnIndexOrThrow("action")),
                        eventTimeMs = cursor.getLong(cursor.getColumnIndexOrThrow("event_time_ms")),
                        queuedAtMs = cursor.getLong(cursor.getColumnIndexOrThrow("queued_at_ms")),
                        lat = if (cursor.isNull(cursor.getColumnIndexOrThrow("lat"))) null
                              else cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
                        lng = if (cursor.isNull(cursor.getColumnIndexOrThrow("lng"))) null
                              else cursor.getDouble(cursor.getColumnIndexOrThrow("lng")),
                        accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                                   else cursor.getDouble(cursor.getColumnIndexOrThrow("accuracy")),
                        speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                                else cursor.getDouble(cursor.getColumnIndexOrThrow("speed"))
                    )
                )
            }
        }
        return events
    }

    fun deleteByIds(ids: Collection<Long>) {
        // An empty set returns early because "id IN ()" is not valid SQL.
        if (ids.isEmpty()) return
        val db = writableDatabase
        // One placeholder is built per id and the ids are bound as strings, so for example {3, 7}
        // gives "id IN (?,?)" with arguments "3" and "7".
        val placeholders = ids.joinToString(",") { "?" }
        db.delete(
            TABLE_NAME,
            "id IN ($placeholders)",
            ids.map { it.toString() }.toTypedArray()
        )
    }

    fun count(): Int {
        val db = readableDatabase
        db.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun hasPending(): Boolean = count() > 0
}
