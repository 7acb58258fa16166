/*
 * Holds a snapshot of one checklist row. Only the manufacturer step sets confirmLabel and
 * canConfirm.
 */
package com.example.sadraseirco.setup

data class SetupItem(
    val id: SetupItemId,
    val title: String,
    val description: String,
    val guide: String,
    val isSatisfied: Boolean,
    val actionLabel: String,
    val confirmLabel: String? = null,
    val canConfirm: Boolean = false
)
