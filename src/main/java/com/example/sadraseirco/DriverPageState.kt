/*
 * Holds a driver page's login flag, account status and cell value.
 */
package com.example.sadraseirco

internal data class DriverPageState(
    val loggedIn: Boolean?,
    val accountStatus: String?,
    val cell: String?
)
