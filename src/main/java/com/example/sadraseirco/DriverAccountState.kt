/*
 * Holds whether the driver account is active, plus an optional cell value.
 */
package com.example.sadraseirco

data class DriverAccountState(
  val isActive: Boolean,
  val cell: String? = null
)
