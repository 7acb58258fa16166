/*
 * Chooses the app's top-level screen from three pieces of remembered state: the setup items,
 * whether the user has entered the panel, and whether the info screen is open. Each resume
 * re-reads the setup items and asks TripLocationController, on an IO thread, to resume a trip if
 * one is due. Changes made in system settings therefore show as soon as the user returns.
 */
package com.example.sadraseirco

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.sadraseirco.location.TripLocationController
import com.example.sadraseirco.setup.SetupChecker
import com.example.sadraseirco.setup.SetupScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The setup checklist while any item is unsatisfied, else the driver panel (or its info screen).
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    var setupItems by remember { mutableStateOf(SetupChecker.getItems(context)) }
    // True at start only when every item is already satisfied, so a device that is fully set up
    // opens straight on the panel.
    var enteredPanel by remember { mutableStateOf(setupItems.all { it.isSatisfied }) }
    var showInfo by remember { mutableStateOf(false) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                setupItems = SetupChecker.getItems(context)
                // Resuming syncs queued events first, which is network work
                scope.launch(Dispatchers.IO) { TripLocationController.resumeTripIfNeeded(context) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Compose runs this result's dispose when lifecycleOwner changes or AppRoot leaves
        // composition.
        AppRootDisposable(lifecycleOwner, observer)
    }

    MaterialTheme {
        when {
            // Both conditions are needed. If a permission is revoked later, the next resume sends
            // the user back to setup. Once it is granted again, enteredPanel is still true, so the
            // panel returns without pressing enter.
            !enteredPanel || !setupItems.all { it.isSatisfied } -> SetupScreen(
                items = setupItems,
                onItemsChanged = { setupItems = SetupChecker.getItems(context) },
                onEnterPanel = { enteredPanel = true }
            )
            showInfo -> DriverInfoScreen(onBack = { showInfo = false })
            else -> DriverPanelScreen(onOpenInfo = { showInfo = true })
        }
    }
}
