/*
 * Stores two flags for the manufacturer setup step in a private SharedPreferences file. Both read
 * false until they are first written.
 */
package com.example.sadraseirco.setup

import android.content.Context
import android.content.SharedPreferences

object SetupPreferences {
    /**
     * Renaming the file or a key orphans the stored values, and the manufacturer step then reads
     * as unconfirmed and unopened again.
     */
    private const val PREFS_NAME = "driver_setup_prefs"
    private const val KEY_MANUFACTURER_ACK = "manufacturer_background_acknowledged"
    private const val KEY_MANUFACTURER_SETTINGS_OPENED = "manufacturer_settings_opened"

    fun isManufacturerAcknowledged(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MANUFACTURER_ACK, false)

    fun setManufacturerAcknowledged(context: Context, acknowledged: Boolean) {
        prefs(context).edit().putBoolean(KEY_MANUFACTURER_ACK, acknowledged).apply()
    }

    fun hasOpenedManufacturerSettings(context: Context): Boolean =
        prefs(context).getBoolean(KEY_MANUFACTURER_SETTINGS_OPENED, false)

    /**
     * Only ever writes true, and nothing here clears it. apply updates memory at once, so a read
     * right after it sees true.
     */
    fun markManufacturerSettingsOpened(context: Context) {
        prefs(context).edit().putBoolean(KEY_MANUFACTURER_SETTINGS_OPENED, true).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
