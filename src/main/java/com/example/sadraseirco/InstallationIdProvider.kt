package com.example.sadraseirco

import android.content.Context
import java.util.UUID

/**
 * One random id per installation, made on first use and kept in SharedPreferences.
 */
object InstallationIdProvider {
    private const val PREFS_NAME = "driver_installation"
    private const val KEY_INSTALLATION_ID = "installation_id"

    @Synchronized
    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_INSTALLATION_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALLATION_ID, id).apply()
        return id
    }
}
