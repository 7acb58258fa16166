/*
 * Runs a foreground service that records a driver's trip while all network, storage and blocking
 * location work runs in order on one worker thread. A START intent asks the server for a trip id.
 * When the device is offline or the error is retriable, it starts an offline trip keyed by a
 * random UUID instead. Fused location fixes then pass through LocationSendPolicy before
 * DriverApiClient sends them or TripPendingQueue stores them. Trip identity lives both in fields
 * and in TripStateStore, and the fields are refilled from the store when empty. The starting and
 * stopping flags keep duplicate starts and starts during a stop from running.
 */
package com.example.sadraseirco.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.example.sadraseirco.MainActivity
import com.example.sadraseirco.NetworkMonitor
import com.example.sadraseirco.R
import com.example.sadraseirco.location.LocationTrackingConfig.FASTEST_INTERVAL_MS
import com.example.sadraseirco.location.LocationTrackingConfig.MIN_UPDATE_DISTANCE_METERS
import com.example.sadraseirco.location.LocationTrackingConfig.NOTIFICATION_CHANNEL_ID
import com.example.sadraseirco.location.LocationTrackingConfig.NOTIFICATION_ID
import com.example.sadraseirco.location.LocationTrackingConfig.UPDATE_INTERVAL_MS
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class DriverTripLocationService : Service() {

    private lateinit var fusedClient: FusedLocationProviderClient
    /**
     * Every blocking call (sync, API requests, Tasks.await) is posted here, so worker tasks run
     * one at a time in the order they were submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val sendPolicy = LocationSendPolicy()

    /**
     * Set to true only after location updates have been requested; updateNotification does nothing
     * while it is false.
     */
    private var tracking = false
    /**
     * A value of 0 means there is no server id yet, and the trip is then identified by
     * localTripKey alone.
     */
    private var tripId: Long = 0L
    private var localTripKey: String? = null
    /**
     * Once set, it stays set for this instance: further START or sticky restarts are refused, and
     * queued location tasks exit early.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Blocks a second START while the first start task is still running on the worker; the finally
     * block in beginTrip clears it.
     */
    private val starting = AtomicBoolean(false)
    private lateinit var networkMonitor: NetworkMonitor
    private var unregisterNetworkListener: (() -> Unit)? = null

    /**
     * Runs on the main looper, keeps only the newest fix of each batch and hands it to the worker.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            handleLocationUpdate(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        stopping.set(false)
        starting.set(false)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        networkMonitor = NetworkMonitor(this)
        createNotificationChannel()
        // The companion flag turns true as soon as the service exists, before any trip has begun.
        setRunning(true)

        // When connectivity returns, pending work is synced and tripId is re-read from the store,
        // so an id written during the sync reaches the field. Going offline only refreshes the
        // notification text.
        unregisterNetworkListener = networkMonitor.registerListener { isOnline ->
            if (isOnline) {
                worker.execute {
                    TripSyncManager.syncIfNeeded(this)
                    tripId = TripStateStore.tripId(this)
                    updateNotification()
                }
            } else {
                worker.execute {
                    updateNotification()
                }
            }
        }
    }

    /**
     * START_STICKY lets the system recreate the service with a null intent, which reaches the else
     * branch and resumes from TripStateStore.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                if (stopping.get()) return START_NOT_STICKY
                beginTrip()
                return START_STICKY
            }
            ACTION_STOP -> {
                stopTrip()
                return START_NOT_STICKY
            }
            else -> {
                // An intent with no action or an unknown action resumes a stored active trip, or
                // otherwise shuts the service down.
                if (stopping.get()) return START_NOT_STICKY
                if (TripStateStore.isActive(this)) {
                    resumeTrip()
                    return START_STICKY
                }
                stopSelfSafely()
                return START_NOT_STICKY
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The network listener and the location callback both post tasks to the worker, so both
        // are removed before the worker is shut down; shutdown still lets queued tasks finish.
        unregisterNetworkListener?.invoke()
        unregisterNetworkListener = null

        removeLocationUpdates()
        worker.shutdown()
        setRunning(false)
        super.onDestroy()
    }

    /**
     * The service enters the foreground on the calling thread before any blocking work, so it is
     * already in the foreground while the worker does the slow start.
     */
    private fun beginTrip() {
        if (tracking) return
        if (!starting.compareAndSet(false, true)) return
        promoteToForeground()
        worker.execute {
            try {
                if (stopping.get()) return@execute
                TripSyncManager.syncIfNeeded(this)
                val startedAt = System.currentTimeMillis()
                // A fresh local key is made for every start, and it is stored even when the server
                // returns an id.
                val offlineKey = UUID.randomUUID().toString()
                localTripKey = offlineKey

                // Offline at start: the trip becomes active locally, and StartCompleted(false)
                // reports that the server has not confirmed it.
                if (!networkMonitor.isOnline()) {
                    activateOfflineTrip(offlineKey, startedAt)
                    TripActionEvents.emit(TripActionEvent.StartCompleted(false, eventTimeMs = startedAt))
                    return@execute
                }

                val anchor = fetchLastKnownLocation()
                sendPolicy.onTripStarted(anchor, startedAt)

                val result = DriverApiClient.startTrip(this, anchor, startedAt)
                // Success needs a positive id as well as ok; an ok result with id 0 falls through
                // to the retriable check.
                if (result.ok && result.tripId > 0L) {
                    tripId = result.tripId
                    TripStateStore.setActive(this, true, tripId, offlineKey, startedAt)
                    TripActionEvents.emit(TripActionEvent.StartCompleted(true, tripId, startedAt))
                    if (anchor != null) {
                        sendPolicy.ensureAnchor(anchor)
                    }
                    startLocationUpdates()
                    tracking = true
                    updateNotification()
                } else if (DriverApiClient.isRetriable(result.error)) {
                    activateOfflineTrip(offlineKey, startedAt, anchor)
                    TripActionEvents.emit(TripActionEvent.StartCompleted(false, eventTimeMs = startedAt))
                } else {
                    TripActionEvents.emit(TripActionEvent.StartFailed)
                    stopSelfSafely()
                }
            } finally {
                starting.set(false)
            }
        }
    }

    /**
     * Marks the trip active with server id 0 and queues a start_trip entry under the local key so
     * it can be sent later. With no anchor given, the last known location is fetched again.
     */
    private fun activateOfflineTrip(localKey: String, startedAt: Long, anchor: Location? = null) {
        tripId = 0L
        localTripKey = localKey
        TripStateStore.setActiveOffline(this, localKey, startedAt)

        val startAnchor = anchor ?: fetchLastKnownLocation()
        sendPolicy.onTripStarted(startAnchor, startedAt)
        TripPendingQueue.get(this).enqueue(
            localKey,
            0L,
            "start_trip",
            startedAt,
            startAnchor
        )
        if (startAnchor != null) {
            sendPolicy.ensureAnchor(startAnchor)
        }
        startLocationUpdates()
        tracking = true
        updateNotification()
    }

    private fun resumeTrip() {
        // When already tracking, it only re-asserts the foreground state and refreshes the
        // notification.
        if (tracking) {
            promoteToForeground()
            updateNotification()
            return
        }
        tripId = TripStateStore.tripId(this)
        localTripKey = TripStateStore.localTripKey(this)
        // Resuming needs either a stored server id or a local key; with neither, the service
        // stops.
        if (tripId <= 0L && localTripKey.isNullOrBlank()) {
            stopSelfSafely()
            return
        }

        promoteToForeground()
        worker.execute {
            // Ids are read again after the sync because the sync may change the store. The policy
            // timer restarts at now, so the first send waits at least MIN_SEND_INTERVAL_MS.
            TripSyncManager.syncIfNeeded(this)
            tripId = TripStateStore.tripId(this)
            localTripKey = TripStateStore.localTripKey(this)
            val anchor = fetchLastKnownLocation()
            sendPolicy.onTripStarted(anchor, System.currentTimeMillis())
            startLocationUpdates()
            tracking = true
            updateNotification()
        }
    }

    private fun stopTrip() {
        // Only the first STOP proceeds; repeated STOP intents return at once.
        if (!stopping.compareAndSet(false, true)) return

        worker.execute {
            val endLocation = fetchLastKnownLocation()
            val endedAt = System.currentTimeMillis()
            // Fields are preferred, with the store as a fallback for a stop that arrives before
            // the resume task has filled them.
            val currentTripId = if (tripId > 0L) tripId else TripStateStore.tripId(this)
            val localKey = localTripKey ?: TripStateStore.localTripKey(this)
            var online = false
            if (currentTripId > 0L || !localKey.isNullOrBlank()) {
                val wasOnline = networkMonitor.isOnline()
                val result = DriverApiClient.endTrip(
                    context = this,
                    tripId = currentTripId,
                    location = endLocation,
                    eventTimeMs = endedAt,
                    localTripKey = localKey
                )
                // onlineSuccess is true only when the call succeeded and the device was online
                // before it; a retriable failure queues end_trip and marks pending work instead.
                if (result.ok && wasOnline) {
                    online = true
                } else if (!result.ok && DriverApiClient.isRetriable(result.error)) {
                    // Trips without a local key are queued under their server id.
                    val key = localKey ?: "trip_$currentTripId".takeIf { currentTripId > 0L } ?: return@execute
                    TripPendingQueue.get(this).enqueue(
                        key,
                        currentTripId,
                        "end_trip",
                        endedAt,
                        endLocation
                    )
                    TripStateStore.setOfflinePending(this, true)
                }
            }
            // Cleanup runs whether the end was sent, queued or dropped as non-retriable.
            removeLocationUpdates()
            sendPolicy.reset()
            TripStateStore.clear(this)
            tripId = 0L
            localTripKey = null
            tracking = false
            // The sync runs after the queue may have received end_trip, and the event is emitted
            // before the service leaves the foreground and stops itself.
            TripSyncManager.syncIfNeeded(this)
            TripActionEvents.emit(TripActionEvent.EndCompleted(onlineSuccess = online, tripId = currentTripId, eventTimeMs = endedAt))
            stopForeground(STOP_FOREGROUND_REMOVE)
            setRunning(false)
            stopSelf()
        }
    }

    private fun handleLocationUpdate(location: Location) {
        worker.execute {
            // Stops early once a stop has begun, and skips fixes when neither a server id nor a
            // local key exists.
            if (stopping.get()) return@execute
            val currentTripId = if (tripId > 0L) tripId else TripStateStore.tripId(this)
            val localKey = localTripKey ?: TripStateStore.localTripKey(this)
            if (currentTripId <= 0L && localKey.isNullOrBlank()) return@execute

            // If the trip started without an accurate anchor, the first accurate fix becomes the
            // anchor.
            sendPolicy.ensureAnchor(location)
            val now = System.currentTimeMillis()
            // Example: accuracy 10 m and last send 6 s ago; a fix 20 m from the last sent point is
            // sent, one 12 m away is skipped.
            if (!sendPolicy.shouldSend(location, now)) return@execute

            val result = DriverApiClient.sendLocation(
                context = this,
                tripId = currentTripId,
                location = location,
                eventTimeMs = now,
                localTripKey = localKey
            )
            when {
                result.ok -> sendPolicy.recordSent(location, now)
                // A retriable failure queues the point (with speed when the fix has it) under the
                // local key or "trip_<id>". It is then recorded as sent, so queued points keep the
                // same spacing. Other failures are dropped without recording.
                DriverApiClient.isRetriable(result.error) -> {
                    val key = localKey ?: "trip_$currentTripId"
                    TripPendingQueue.get(this).enqueue(
                        key,
                        currentTripId,
                        "location",
                        now,
                        location,
                        if (location.hasSpeed()) location.speed.toDouble() else null
                    )
                    TripStateStore.setOfflinePending(this, true)
                    sendPolicy.recordSent(location, now)
                    updateNotification()
                }
                else -> Unit
            }
        }
    }

    private fun startLocationUpdates() {
        if (!hasLocationPermission()) return
        // Asks for high accuracy every 3 s, never faster than every 2 s, and only after 5 m of
        // movement; a missing fine-location permission skips the request without error.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(FASTEST_INTERVAL_MS)
            .setMinUpdateDistanceMeters(MIN_UPDATE_DISTANCE_METERS)
            .setWaitForAccurateLocation(false)
            .build()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    private fun removeLocationUpdates() {
        fusedClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Blocks for up to 4 s, so it runs only inside worker tasks. Missing permission, a timeout or
     * any failure all give null.
     */
    private fun fetchLastKnownLocation(): Location? {
        if (!hasLocationPermission()) return null
        return try {
            Tasks.await(fusedClient.lastLocation, 4, TimeUnit.SECONDS)
        } catch (_: Exception) {
            null
        }
    }

    private fun hasLocationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun promoteToForeground() {
        val notification = buildNotification()
        // On API 29 and above the foreground service is declared as a location type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification() {
        // Before tracking starts, the notification posted by promoteToForeground stays as it is.
        if (!tracking) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val pending = TripPendingQueue.get(this).count()
        // Queued work counts as offline. Example: online with 3 queued items shows the
        // offline-pending text with 3; offline with none shows the plain offline text.
        val isOffline = !networkMonitor.isOnline() || pending > 0
        val text = when {
            isOffline && pending > 0 -> getString(R.string.trip_notification_text_offline_pending, pending)
            isOffline -> getString(R.string.trip_notification_text_offline)
            else -> getString(R.string.trip_notification_text)
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.trip_notification_title))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // The channel has low importance and shows no badge, so the ongoing notification stays
        // quiet.
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.trip_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.trip_notification_channel_desc)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Ends the service locally with no server call and clears the stored trip, on whichever thread
     * calls it.
     */
    private fun stopSelfSafely() {
        stopping.set(true)
        removeLocationUpdates()
        sendPolicy.reset()
        TripStateStore.clear(this)
        tracking = false
        tripId = 0L
        localTripKey = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        setRunning(false)
        stopSelf()
    }

    companion object {
        const val ACTION_START = "com.example.sadraseirco.location.START_TRIP"
        const val ACTION_STOP = "com.example.sadraseirco.location.STOP_TRIP"

        /**
         * Volatile so that a value written here on one thread is seen by isRunning callers on
         * other threads.
         */
        @Volatile
        private var running: Boolean = false

        fun isRunning(): Boolean = running

        private fun setRunning(value: Boolean) {
            running = value
        }
    }
}
