package com.example.sadraseirco.setup

import android.os.Build

/**
 * Brands whose own background limits need a manual step, detected from Build.MANUFACTURER.
 */
object DeviceBrandHelper {

    fun detect(): DeviceBrand {
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase()
        return DeviceBrand.entries.firstOrNull {
            it != DeviceBrand.GENERIC && manufacturer.contains(it.name.lowercase())
        } ?: DeviceBrand.GENERIC
    }

    fun requiresManufacturerSetup(): Boolean = detect() != DeviceBrand.GENERIC

    fun displayName(): String =
        detect().displayName.ifEmpty { Build.MANUFACTURER.orEmpty() }
}
