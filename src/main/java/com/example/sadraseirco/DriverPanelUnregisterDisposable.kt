/*
 * Effect result that runs the supplied unregister callback when Compose disposes the effect.
 */
package com.example.sadraseirco

import androidx.compose.runtime.DisposableEffectResult

internal class DriverPanelUnregisterDisposable(
    private val unregister: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        unregister()
    }
}
