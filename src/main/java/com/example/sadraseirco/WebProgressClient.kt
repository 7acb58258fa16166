/*
 * Chrome client that forwards each page-load progress value, from 0 to 100, to the supplied
 * callback.
 */
package com.example.sadraseirco

import android.webkit.WebChromeClient
import android.webkit.WebView

internal class WebProgressClient(
    private val onProgress: (Int) -> Unit
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        onProgress(newProgress)
    }
}
