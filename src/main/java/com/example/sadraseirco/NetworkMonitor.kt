/*
 * Reports whether the device has a validated internet connection and pushes changes of that status
 * to a callback. Each callback re-checks isOnline on the current active network, so listeners get
 * the overall status, not the state of the network that fired the event.
 */
package com.example.sadraseirco

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun isOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required: a network that offers internet but has not passed
        // validation counts as offline.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun registerListener(onChanged: (Boolean) -> Unit): () -> Unit {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onChanged(isOnline())
            }

            override fun onLost(network: Network) {
                onChanged(isOnline())
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                onChanged(isOnline())
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
        // Sends the current status right away, so callers have a value before any network event
        // arrives. Repeats of the same value can follow.
        onChanged(isOnline())
        // Callers keep the returned function and invoke it on teardown to unregister this
        // callback.
        return { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
