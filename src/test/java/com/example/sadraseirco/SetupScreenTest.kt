/*
 * Walks MainActivity's setup checklist. With nothing granted, the checklist shows 0 of 4 and the
 * enter button is disabled. The first test answers a location permission request and then grants
 * the rest and passes the activity through resume, which reaches 4 of 4 and the panel. The second
 * test sets a manufacturer that adds a fifth item, whose confirm button appears only after the
 * app-details settings have been opened.
 */
package com.example.sadraseirco

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.example.sadraseirco.TestHost.string
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * satisfySetup is not called here, so launch shows the checklist instead of the panel.
     */
    @Before
    fun setUp() = TestHost.newProcess()

    @Test
    fun checklistLeadsToThePanelOnlyOnceEverythingIsGranted() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(string(R.string.setup_screen_title)).assertExists()
        compose.onNodeWithText(string(R.string.setup_progress, 0, 4)).assertExists()
        compose.onNodeWithText(string(R.string.setup_enter_panel)).assertIsNotEnabled()

        // The location item asks for the permission; the system grants it
        compose.onAllNodesWithText(string(R.string.setup_grant_permission))[0].performClick()
        // The test plays the system's role: it grants the permission and returns the same request
        // code and permissions as a granted result.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // This item asks only for fine location; background location is not part of the
            // request.
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            shadowOf(TestHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.onNodeWithText(string(R.string.setup_progress, 1, 4)).assertExists()

        // The rest is granted in the system's settings; the list is read again on resume
        TestHost.satisfySetup()
        // Moving down to STARTED and back to RESUMED takes the activity through pause and resume
        // without recreating it.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText(string(R.string.setup_progress, 4, 4)).assertExists()
        compose.onNodeWithText(string(R.string.setup_enter_panel)).assertIsEnabled().performScrollTo().performClick()
        // The info-open button belongs to the panel screen, so finding it shows that the click
        // left the checklist.
        compose.onNodeWithText(string(R.string.driver_info_open)).assertExists()
    }

    @Test
    fun manufacturerStepNeedsItsSettingsOpenedBeforeConfirming() {
        // With the rest of setup satisfied, only the manufacturer step is left open.
        ShadowBuild.setManufacturer("Xiaomi")
        TestHost.satisfySetup()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(string(R.string.setup_manufacturer_title, "Xiaomi")).assertExists()
        compose.onNodeWithText(string(R.string.setup_guide_xiaomi)).assertExists()
        // Before the settings have been opened, the confirm button does not exist at all; it is
        // not merely disabled.
        compose.onNodeWithText(string(R.string.setup_confirm_done)).assertDoesNotExist()

        compose.onNodeWithText(string(R.string.setup_open_settings)).performScrollTo().performClick()
        scenario.onActivity { activity ->
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
            assertEquals("package:${activity.packageName}", opened.dataString)
        }
        compose.onNodeWithText(string(R.string.setup_confirm_done)).performScrollTo().performClick()
        compose.onNodeWithText(string(R.string.setup_progress, 5, 5)).assertExists()
        compose.onNodeWithText(string(R.string.setup_enter_panel)).assertIsEnabled()
    }
}
