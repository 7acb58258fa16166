/*
 * Shows a read-only snapshot of the app, device, trip and sync queue, loaded from
 * DriverAppStatusProvider into remembered state. Refreshing goes through triggerRefresh. On an IO
 * thread it first lets TripLocationController sync pending events and then reloads the snapshot.
 * Meanwhile isRefreshing disables both refresh buttons and shows a progress bar. syncStateRes
 * reduces the snapshot to one summary line, and formatDuration renders the trip time.
 */
package com.example.sadraseirco

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.sadraseirco.location.TripLocationController
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Syncs queued events when online and reloads the status, off the main thread and one at a time.
 */
internal fun triggerRefresh(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    status: MutableState<DriverAppStatus>
) {
    // A tap while a refresh is running is dropped, so at most one load is in flight for this
    // screen.
    if (isRefreshing.value) return
    isRefreshing.value = true
    // Only the block inside withContext moves to Dispatchers.IO; the writes to status and
    // isRefreshing happen in the scope's own context.
    scope.launch {
        try {
            // The status is replaced only if both calls return; if either throws, the previous
            // snapshot stays on screen.
            status.value = withContext(Dispatchers.IO) {
                TripLocationController.syncPendingIfOnline(context)
                DriverAppStatusProvider.load(context)
            }
        } finally {
            // Reset in finally so a failed sync or load cannot leave both buttons disabled.
            isRefreshing.value = false
        }
    }
}

/**
 * Sync state of the queue and the active trip, as a driver_info_sync_* string.
 */
internal fun syncStateRes(status: DriverAppStatus): Int = when {
    // Checks run in order, so a non-empty queue wins over trip state. 3 pending while offline
    // gives waiting_network, and 3 pending while online gives ready. With 0 pending and no trip,
    // the result is clear.
    status.pendingSyncCount > 0 && !status.isOnline -> R.string.driver_info_sync_waiting_network
    status.pendingSyncCount > 0 -> R.string.driver_info_sync_ready
    !status.isTripActive -> R.string.driver_info_sync_clear
    // An active trip counts as synced only with a positive server id; an active trip whose id is 0
    // falls through to partial.
    status.serverTripId > 0L -> R.string.driver_info_sync_ok
    else -> R.string.driver_info_sync_partial
}

@Composable
internal fun DriverInfoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once during the first composition; after that it changes only through triggerRefresh.
    val status = remember { mutableStateOf(DriverAppStatusProvider.load(context)) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Remembered so both buttons get the same callback object; the scope and states it captures
    // are remembered too, so they stay valid across recompositions.
    val refresh = remember { DriverInfoRefresh(scope, isRefreshing, context, status) }
    val s = status.value

    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.driver_info_back)) }
            Text(
                stringResource(R.string.driver_info_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            // Disabled while a refresh runs, matching the early return in triggerRefresh.
            IconButton(onClick = refresh, enabled = !isRefreshing.value) {
                Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.driver_info_refresh))
            }
        }
        if (isRefreshing.value) LinearProgressIndicator(Modifier.fillMaxWidth())

        Section(R.string.driver_info_section_app)
        Text(stringResource(R.string.driver_info_version_label, s.appVersion))
        Text(stringResource(R.string.driver_info_installation_id, s.installationId))

        Section(R.string.driver_info_section_device)
        Text(stringResource(R.string.driver_info_device, s.deviceBrand, s.deviceModel))
        Text(
            stringResource(
                R.string.driver_info_android_version,
                stringResource(R.string.driver_info_android_version_value, s.androidVersion, s.androidSdk)
            )
        )
        Text(
            stringResource(
                R.string.driver_info_network,
                stringResource(if (s.isOnline) R.string.driver_info_online else R.string.driver_info_offline)
            )
        )

        Section(R.string.driver_info_section_trip)
        Text(
            stringResource(
                R.string.driver_info_trip_status,
                stringResource(if (s.isTripActive) R.string.driver_info_trip_active else R.string.driver_info_trip_inactive)
            )
        )
        if (s.isTripActive) {
            // onClick does nothing; the chip only marks an active trip.
            AssistChip(onClick = {}, label = { Text(stringResource(R.string.driver_info_trip_active_chip)) })
        }
        // Shown as hours, minutes and seconds, for example 3,725,400 ms gives 01:02:05.
        Text(stringResource(R.string.driver_info_trip_duration, formatDuration(s.tripDurationMs)))
        Text(stringResource(R.string.driver_info_server_trip_id, s.serverTripId))
        Text(
            stringResource(
                R.string.driver_info_location_service,
                stringResource(if (s.isLocationServiceRunning) R.string.driver_info_running else R.string.driver_info_stopped)
            )
        )

        Section(R.string.driver_info_section_sync)
        Text(stringResource(R.string.driver_info_pending_count, s.pendingSyncCount))
        if (s.isOfflinePending) Text(stringResource(R.string.driver_info_pending_sync))
        Text(stringResource(R.string.driver_info_sync_state, stringResource(syncStateRes(s))))

        // Downloads from the fixed AppConfig.TEST_UPDATE_APK_URL rather than a link from the web
        // page.
        OutlinedButton(
            onClick = { AppUpdateInstaller.downloadAndInstall(context, AppConfig.TEST_UPDATE_APK_URL) },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.driver_info_test_update)) }
        Button(onClick = refresh, enabled = !isRefreshing.value, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.driver_info_refresh))
        }
    }
}

@Composable
private fun Section(titleRes: Int) {
    Text(
        stringResource(titleRes),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp)
    )
}

/**
 * Integer division drops the milliseconds: 3,725,400 ms is 3725 s, so 3725 / 3600 = 1 hour, 3725 /
 * 60 % 60 = 2 minutes and 3725 % 60 = 5 seconds. Hours are not capped at 24, so 90,000 s shows as
 * 25:00:00.
 */
private fun formatDuration(ms: Long): String {
    val seconds = ms / 1000
    // Locale.US keeps the digits ASCII whatever the device language.
    return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
