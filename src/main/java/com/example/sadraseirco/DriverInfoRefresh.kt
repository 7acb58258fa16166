/*
 * Wraps triggerRefresh and its four arguments as a plain click callback, so one remembered
 * instance serves both refresh buttons.
 */
package com.example.sadraseirco

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DriverInfoRefresh(
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val context: Context,
    private val status: MutableState<DriverAppStatus>
) : () -> Unit {
    override fun invoke() = triggerRefresh(scope, isRefreshing, context, status)
}
