/*
 * Collects trip action events for the driver panel and turns each one into Compose state updates.
 * On online success it also points the WebView at a trip status page. Events are ignored unless
 * the loading flag shows an action is pending. When one is pending, both loading states are
 * cleared before the event type decides which trip and sync flags to refresh.
 */
package com.example.sadraseirco

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.example.sadraseirco.location.TripActionEvent
import com.example.sadraseirco.location.TripLocationController
import kotlinx.coroutines.flow.FlowCollector

internal class DriverPanelEventCollector(
    private val isTripActionLoadingState: MutableState<Boolean>,
    private val context: Context,
    private val isTripActionLoading: MutableState<Boolean>,
    private val isTripActive: MutableState<Boolean>,
    private val hasPendingSync: MutableState<Boolean>,
    private val webView: MutableState<WebView?>
) : FlowCollector<TripActionEvent> {
    override suspend fun emit(value: TripActionEvent) {
        // Only react to events for an action this panel started
        if (!isTripActionLoadingState.value) return
        isTripActionLoadingState.value = false
        isTripActionLoading.value = false
        when (value) {
            is TripActionEvent.StartCompleted -> {
                // Reads the trip flag back from the controller instead of setting it to true
                // directly.
                isTripActive.value = TripLocationController.isTripActive(context)
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
                // The status page loads only when onlineSuccess is true and a WebView is attached;
                // otherwise the current page stays.
                if (value.onlineSuccess) {
                    webView.value?.loadUrl(
                        AppConfig.driverTripStatusUrl(
                            context = context,
                            type = "start",
                            tripId = value.tripId,
                            eventTimeMs = value.eventTimeMs
                        )
                    )
                }
            }
            is TripActionEvent.EndCompleted -> {
                // An end is taken as final: the trip flag is cleared without asking the
                // controller, while pending sync is still re-read.
                isTripActive.value = false
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
                if (value.onlineSuccess) {
                    webView.value?.loadUrl(
                        AppConfig.driverTripStatusUrl(
                            context = context,
                            type = "end",
                            tripId = value.tripId,
                            eventTimeMs = value.eventTimeMs
                        )
                    )
                }
            }
            // A failed start loads no page and only refreshes both flags from the controller.
            TripActionEvent.StartFailed -> {
                isTripActive.value = TripLocationController.isTripActive(context)
                hasPendingSync.value = TripLocationController.hasPendingSync(context)
            }
        }
    }
}
