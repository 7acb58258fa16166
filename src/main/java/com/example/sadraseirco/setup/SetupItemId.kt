/*
 * Names each checklist step, in the same order SetupChecker adds them.
 */
package com.example.sadraseirco.setup

enum class SetupItemId {
    LOCATION_FOREGROUND,
    LOCATION_BACKGROUND,
    NOTIFICATIONS,
    BATTERY_OPTIMIZATION,
    MANUFACTURER_BACKGROUND
}
