/*
 * Builds the ordered checklist of setup steps from live permission and power state, plus two flags
 * stored through SetupPreferences, every time it is called. getItems creates one SetupItem per
 * step that applies and uses the check functions below to fill in the satisfied state.
 * isAllSatisfied reduces that list to one flag. The SDK level and
 * DeviceBrandHelper.requiresManufacturerSetup decide which steps appear, so the list holds between
 * two and five items. Nothing is cached, so a later call reflects grants made in between.
 */
package com.example.sadraseirco.setup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.example.sadraseirco.R

object SetupChecker {

    /**
     * The order of the add calls sets the display order. Example: on API 30 with no manufacturer
     * step, the result is foreground location, background location and battery, which is three
     * items. On API 34 the notifications item is inserted before battery.
     */
    fun getItems(context: Context): List<SetupItem> {
        val items = mutableListOf<SetupItem>()

        items.add(
            SetupItem(
                id = SetupItemId.LOCATION_FOREGROUND,
                title = context.getString(R.string.setup_location_title),
                description = context.getString(R.string.setup_location_desc),
                guide = context.getString(R.string.setup_location_guide),
                isSatisfied = hasFineLocation(context),
                actionLabel = context.getString(R.string.setup_grant_permission)
            )
        )

        // Background location is a separate runtime permission only from Q on, so below Q the step
        // is left out rather than shown as already done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            items.add(
                SetupItem(
                    id = SetupItemId.LOCATION_BACKGROUND,
                    title = context.getString(R.string.setup_background_location_title),
                    description = context.getString(R.string.setup_background_location_desc),
                    guide = context.getString(R.string.setup_background_location_guide),
                    isSatisfied = hasBackgroundLocation(context),
                    actionLabel = context.getString(R.string.setup_grant_permission)
                )
            )
        }

        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on, so earlier devices get
        // no notifications step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            items.add(
                SetupItem(
                    id = SetupItemId.NOTIFICATIONS,
                    title = context.getString(R.string.setup_notifications_title),
                    description = context.getString(R.string.setup_notifications_desc),
                    guide = context.getString(R.string.setup_notifications_guide),
                    isSatisfied = hasNotificationPermission(context),
                    actionLabel = context.getString(R.string.setup_grant_permission)
                )
            )
        }

        items.add(
            SetupItem(
                id = SetupItemId.BATTERY_OPTIMIZATION,
                title = context.getString(R.string.setup_battery_title),
                description = context.getString(R.string.setup_battery_desc),
                guide = context.getString(R.string.setup_battery_guide),
                isSatisfied = isBatteryOptimizationDisabled(context),
                actionLabel = context.getString(R.string.setup_open_settings)
            )
        )

        // No system check exists for this step. It counts as satisfied once the stored
        // acknowledgement is true. canConfirm stays false until the settings-opened flag has been
        // stored, so the confirmation is offered only after the settings were opened once.
        if (DeviceBrandHelper.requiresManufacturerSetup()) {
            val guide = manufacturerGuide(context)
            items.add(
                SetupItem(
                    id = SetupItemId.MANUFACTURER_BACKGROUND,
                    title = context.getString(
                        R.string.setup_manufacturer_title,
                        DeviceBrandHelper.displayName()
                    ),
                    description = context.getString(R.string.setup_manufacturer_desc),
                    guide = guide,
                    isSatisfied = SetupPreferences.isManufacturerAcknowledged(context),
                    actionLabel = context.getString(R.string.setup_open_settings),
                    confirmLabel = context.getString(R.string.setup_confirm_done),
                    canConfirm = SetupPreferences.hasOpenedManufacturerSettings(context)
                )
            )
        }

        return items
    }

    /**
     * Builds the whole list, string lookups included, only to read the flags. Steps left out for
     * the SDK level do not count, so a pre-Q device needs no background grant.
     */
    fun isAllSatisfied(context: Context): Boolean =
        getItems(context).all { it.isSatisfied }

    fun hasFineLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true below Q, where this permission does not exist on its own, so callers outside
     * getItems need no version check.
     */
    fun hasBackgroundLocation(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Follows the same pattern: before TIRAMISU notifications need no runtime grant, so it returns
     * true.
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Returns true when the app is on the system's battery-optimization exemption list, meaning
     * the user has granted the exemption.
     */
    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * The when is exhaustive over DeviceBrand, so a new brand constant will not compile until it
     * gets a guide string here.
     */
    private fun manufacturerGuide(context: Context): String =
        when (DeviceBrandHelper.detect()) {
            DeviceBrand.XIAOMI -> context.getString(R.string.setup_guide_xiaomi)
            DeviceBrand.HUAWEI -> context.getString(R.string.setup_guide_huawei)
            DeviceBrand.SAMSUNG -> context.getString(R.string.setup_guide_samsung)
            DeviceBrand.OPPO -> context.getString(R.string.setup_guide_oppo)
            DeviceBrand.VIVO -> context.getString(R.string.setup_guide_vivo)
            DeviceBrand.ONEPLUS -> context.getString(R.string.setup_guide_oneplus)
            DeviceBrand.GENERIC -> context.getString(R.string.setup_guide_generic)
        }
}
