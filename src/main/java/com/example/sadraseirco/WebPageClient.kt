/*
 * Bridges WebView navigation to callbacks for page start, page finish and main-frame load errors.
 * It also diverts APK links to the updater instead of loading them.
 */
package com.example.sadraseirco

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WebPageClient(
    private val onStarted: () -> Unit,
    private val onFinished: (String?) -> Unit,
    private val context: Context,
    private val onError: () -> Unit
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onFinished(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val target = request?.url?.toString().orEmpty()
        // APK links are handed to the in-app updater instead of the WebView
        if (target.endsWith(".apk", ignoreCase = true)) {
            AppUpdateInstaller.downloadAndInstall(context, target)
            return true
        }
        // Returning false lets the WebView load every other URL itself. A link ending in
        // update.APK is still caught because case is ignored.
        return false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only main-frame failures report an error, so a broken image or script on the page does
        // not trigger onError.
        if (request?.isForMainFrame == true) onError()
    }
}
