/*
 * Renders the setup checklist as one card per SetupItem. Each unsatisfied card has a button that
 * opens the matching permission prompt or system settings page. Every launcher result, and both
 * manufacturer actions, call onItemsChanged so the caller rebuilds the list; this screen keeps no
 * state of its own. The enter button can call onEnterPanel only once every item is satisfied.
 */
package com.example.sadraseirco.setup

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.sadraseirco.R

@Composable
internal fun SetupScreen(
    items: List<SetupItem>,
    onItemsChanged: () -> Unit,
    onEnterPanel: () -> Unit
) {
    val context = LocalContext.current
    // The package: URI names this app, so the battery and app-details screens open on its own
    // entry.
    val packageUri = Uri.parse("package:${context.packageName}")
    // The granted or denied result is ignored; onItemsChanged re-reads the real state instead, so
    // a denial simply leaves the item unsatisfied.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onItemsChanged() }
    val settingsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onItemsChanged() }
    // Drives the progress text, the bar and the enter button, for example 3 of 5.
    val satisfied = items.count { it.isSatisfied }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.setup_screen_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.setup_screen_subtitle))
        Text(stringResource(R.string.setup_progress, satisfied, items.size))
        LinearProgressIndicator(
            progress = { satisfied.toFloat() / items.size },
            modifier = Modifier.fillMaxWidth()
        )
        items.forEach { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                    Text(item.description)
                    Text(item.guide, style = MaterialTheme.typography.bodySmall)
                    if (item.isSatisfied) {
                        Text(stringResource(R.string.setup_step_done), color = MaterialTheme.colorScheme.primary)
                    } else {
                        Button(onClick = {
                            when (item.id) {
                                SetupItemId.LOCATION_FOREGROUND ->
                                    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                                SetupItemId.LOCATION_BACKGROUND ->
                                    permissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                SetupItemId.NOTIFICATIONS ->
                                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                SetupItemId.BATTERY_OPTIMIZATION -> settingsLauncher.launch(
                                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
                                )
                                // The opening is recorded and the list rebuilt before the settings
                                // page opens, not only when the user returns from it.
                                SetupItemId.MANUFACTURER_BACKGROUND -> {
                                    SetupPreferences.markManufacturerSettingsOpened(context)
                                    onItemsChanged()
                                    settingsLauncher.launch(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
                                    )
                                }
                            }
                        }) { Text(item.actionLabel) }
                        // Shown only for items that allow confirmation and carry a label; pressing
                        // it always stores the manufacturer acknowledgment, whichever item shows
                        // the button.
                        if (item.canConfirm && item.confirmLabel != null) {
                            OutlinedButton(onClick = {
                                SetupPreferences.setManufacturerAcknowledged(context, true)
                                onItemsChanged()
                            }) { Text(item.confirmLabel) }
                        }
                    }
                }
            }
        }
        // Stays disabled until satisfied equals items.size, so 4 of 5 keeps it off.
        Button(
            onClick = onEnterPanel,
            enabled = satisfied == items.size,
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.setup_enter_panel)) }
    }
}
