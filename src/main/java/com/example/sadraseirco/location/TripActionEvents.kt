/*
 * Relays trip outcomes through a replay-free shared flow, emitting on the main thread.
 */
package com.example.sadraseirco.location

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object TripActionEvents {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val _events = MutableSharedFlow<TripActionEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<TripActionEvent> = _events.asSharedFlow()

    fun emit(event: TripActionEvent) {
        // With no collector the event is discarded; tryEmit also drops it when four events already
        // wait for slow collectors.
        mainHandler.post { _events.tryEmit(event) }
    }
}
