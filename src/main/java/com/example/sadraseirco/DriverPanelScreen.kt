/*
 * Hosts the driver's web panel in a WebView and places the app's own overlays and trip button
 * around it. Page callbacks, the JavaScript bridge named SadraSeirApp, a network listener and two
 * lifecycle observers all write into remembered state. Each recomposition then shows at most one
 * overlay, in priority order: offline, then inactive account, then page error. The trip button
 * appears only once the page reports a login. Trip results arrive through TripActionEvents, which
 * are collected for as long as the screen is composed.
 */
package com.example.sadraseirco

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.sadraseirco.location.TripActionEvents
import com.example.sadraseirco.location.TripLocationController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Written into pageState.accountStatus when the bridge reports an inactive account; null there
 * means active or not yet reported.
 */
private const val ACCOUNT_INACTIVE = "inactive"

/**
 * The driver's web panel with the app's own trip controls and its offline, error and
 * account-inactive screens.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun DriverPanelScreen(onOpenInfo: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // All three fields start null (unknown), which keeps the trip button hidden until the page
    // reports a login.
    var pageState by remember { mutableStateOf(DriverPageState(null, null, null)) }
    // Assumed online until the network listener says otherwise, so the WebView starts loading at
    // once.
    var isOnline by remember { mutableStateOf(true) }
    var pageError by remember { mutableStateOf(false) }
    // Page load percentage from WebProgressClient; the bar shows only strictly between 0 and 100.
    var progress by remember { mutableIntStateOf(0) }
    val isTripActionLoading = remember { mutableStateOf(false) }
    // Read from TripLocationController at first composition and again on each resume.
    val isTripActive = remember { mutableStateOf(TripLocationController.isTripActive(context)) }
    val hasPendingSync = remember { mutableStateOf(TripLocationController.hasPendingSync(context)) }

    // Pauses and resumes the WebView with the screen. webViewRef is null until the AndroidView
    // factory runs, so the safe calls skip events that come earlier.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> webViewRef.value?.onResume()
                Lifecycle.Event.ON_PAUSE -> webViewRef.value?.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        WebViewDisposable(lifecycleOwner, observer, webViewRef)
    }

    // A second observer re-reads trip and queue state on resume, so the offline message and trip
    // button reflect changes made while the app was in the background.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isTripActive.value = TripLocationController.isTripActive(context)
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        DriverPanelLifecycleDisposable(lifecycleOwner, observer)
    }

    DisposableEffect(Unit) {
        // When the network comes back, pending events are sent on an IO thread, and hasPendingSync
        // is re-read only after that send returns.
        val unregister = NetworkMonitor(context).registerListener { online ->
            isOnline = online
            if (online) {
                scope.launch(Dispatchers.IO) {
                    TripLocationController.syncPendingIfOnline(context)
                    hasPendingSync.value = TripLocationController.hasPendingSync(context)
                }
            }
        }
        DriverPanelUnregisterDisposable(unregister)
    }

    // Keyed on Unit, so one collector runs for the life of this composition and is cancelled when
    // it leaves.
    LaunchedEffect(Unit) {
        TripActionEvents.events.collect(
            DriverPanelEventCollector(
                isTripActionLoading, context, isTripActionLoading, isTripActive, hasPendingSync, webViewRef
            )
        )
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        TextButton(onClick = onOpenInfo, modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(R.string.driver_info_open))
        }
        // Hidden at 0 and at 100. onFinished sets 100, so a finished page never leaves a full bar
        // on screen.
        if (progress in 1..99) {
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Appends AppConfig.USER_AGENT_SUFFIX to the WebView's default agent
                        // instead of replacing it.
                        settings.userAgentString = settings.userAgentString + AppConfig.USER_AGENT_SUFFIX
                        // onStarted clears an earlier error, so a reload that starts normally
                        // removes the error overlay.
                        webViewClient = WebPageClient(
                            onStarted = { pageError = false },
                            onFinished = { progress = 100 },
                            context = ctx,
                            onError = { pageError = true }
                        )
                        webChromeClient = WebProgressClient { progress = it }
                        // For an active account the marker is cleared; cell is stored on every
                        // report, and a null cell hides the cell lines on the inactive screen.
                        addJavascriptInterface(
                            SadraSeirAppBridge(
                                ctx,
                                onLoginStateChanged = { pageState = pageState.copy(loggedIn = it) },
                                onAccountStateChanged = {
                                    pageState = pageState.copy(
                                        accountStatus = if (it.isActive) null else ACCOUNT_INACTIVE,
                                        cell = it.cell
                                    )
                                }
                            ),
                            "SadraSeirApp"
                        )
                        // Stored before the first load so the lifecycle, retry and logout handlers
                        // can reach this WebView.
                        webViewRef.value = this
                        loadUrl(AppConfig.panelUrl(ctx))
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            // Only the first matching branch is drawn, on top of the WebView in the same Box,
            // while the page stays loaded underneath.
            when {
                // The second line is added only while a trip is active or events wait to sync.
                // Offline with a running trip gives two lines; offline with neither gives one.
                !isOnline -> MessageScreen(
                    title = stringResource(R.string.no_internet_title),
                    lines = listOfNotNull(
                        stringResource(R.string.no_internet_message),
                        stringResource(R.string.no_internet_trip_pending_message)
                            .takeIf { isTripActive.value || hasPendingSync.value }
                    )
                ) {
                    // Re-checks the network directly rather than waiting for the listener, and
                    // reloads only if the check reports online.
                    Button(onClick = {
                        isOnline = NetworkMonitor(context).isOnline()
                        if (isOnline) webViewRef.value?.reload()
                    }) { Text(stringResource(R.string.retry)) }
                }
                // With a cell value, the message gets two more lines, the label and then the
                // value; with a null cell, orEmpty adds nothing.
                pageState.accountStatus == ACCOUNT_INACTIVE -> MessageScreen(
                    title = stringResource(R.string.account_inactive_title),
                    lines = listOf(stringResource(R.string.account_inactive_message)) +
                        pageState.cell?.let { listOf(stringResource(R.string.account_inactive_cell_label), it) }
                            .orEmpty()
                ) {
                    // Ends any running trip first, then resets pageState so this overlay and the
                    // trip button go away before the logout URL loads.
                    Button(onClick = {
                        TripLocationController.endTripIfActive(context)
                        pageState = DriverPageState(null, null, null)
                        webViewRef.value?.loadUrl(AppConfig.logoutUrl(context))
                    }) { Text(stringResource(R.string.account_inactive_logout)) }
                    // Reloads the panel URL; the overlay stays until the page reports an active
                    // account.
                    OutlinedButton(onClick = { webViewRef.value?.loadUrl(AppConfig.panelUrl(context)) }) {
                        Text(stringResource(R.string.account_inactive_retry))
                    }
                }
                // Lowest priority: not shown while offline or while the account overlay applies.
                pageError -> MessageScreen(
                    title = stringResource(R.string.page_load_error_title),
                    lines = listOf(stringResource(R.string.page_load_error_message))
                ) {
                    // Clears the flag before reloading so the overlay drops at once; onError sets
                    // it again if the reload fails.
                    Button(onClick = {
                        pageError = false
                        webViewRef.value?.reload()
                    }) { Text(stringResource(R.string.retry)) }
                }
            }
        }
        // loggedIn is nullable, so null (not yet reported) hides the button the same way false
        // does.
        if (pageState.loggedIn == true) {
            TripControls(isTripActionLoading, isTripActive.value)
        }
    }
}

/**
 * One button ends the trip when isTripActive is true and starts one otherwise. When startTrip or
 * endTrip returns false, the loading flag is cleared right away.
 */
@Composable
private fun TripControls(isTripActionLoading: MutableState<Boolean>, isTripActive: Boolean) {
    val context = LocalContext.current
    Button(
        onClick = {
            // Cleared by DriverPanelEventCollector once the service reports the result
            isTripActionLoading.value = true
            val started = if (isTripActive) {
                TripLocationController.endTrip(context)
            } else {
                TripLocationController.startTrip(context)
            }
            if (!started) isTripActionLoading.value = false
        },
        enabled = !isTripActionLoading.value,
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    ) {
        Text(
            stringResource(
                when {
                    // Loading is checked first, so the label reads trip_action_loading while
                    // either action is pending.
                    isTripActionLoading.value -> R.string.trip_action_loading
                    isTripActive -> R.string.trip_end
                    else -> R.string.trip_start
                }
            )
        )
    }
}

/**
 * A full-size Surface covers the WebView behind it; the title, lines and actions stack centred in
 * that order.
 */
@Composable
private fun MessageScreen(title: String, lines: List<String>, actions: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            lines.forEach { Text(it) }
            actions()
        }
    }
}
