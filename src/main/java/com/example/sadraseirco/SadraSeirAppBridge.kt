/*
 * Lets JavaScript in a WebView report the driver's login and account status and ask for an APK
 * install. Each exposed call is posted to the main looper, so the supplied callbacks and the
 * installer always run on the UI thread.
 */
package com.example.sadraseirco

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

class SadraSeirAppBridge(
    private val context: Context,
    private val onLoginStateChanged: (Boolean) -> Unit,
    private val onAccountStateChanged: (DriverAccountState) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun setDriverLoggedIn(loggedIn: Boolean) {
        mainHandler.post {
            onLoginStateChanged(loggedIn)
        }
    }

    @JavascriptInterface
    fun setDriverAccountInactive(cell: String?) {
        mainHandler.post {
            // An inactive account reports logged out first, so listeners see the login change
            // before the account state. A blank or whitespace-only cell becomes null.
            onLoginStateChanged(false)
            onAccountStateChanged(
                DriverAccountState(
                    isActive = false,
                    cell = cell?.trim()?.takeIf { it.isNotEmpty() }
                )
            )
        }
    }

    @JavascriptInterface
    fun setDriverAccountActive() {
        mainHandler.post {
            onAccountStateChanged(DriverAccountState(isActive = true))
        }
    }

    @JavascriptInterface
    fun downloadAndInstallApk(url: String) {
        mainHandler.post {
            AppUpdateInstaller.downloadAndInstall(context, url)
        }
    }
}
