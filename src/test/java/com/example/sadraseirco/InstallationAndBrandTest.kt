/*
 * Checks that the installation id stays the same across calls and appears in the panel URL next to
 * driver=true. Also checks that manufacturer strings set through ShadowBuild map to device brands,
 * and that every brand except GENERIC requires the manufacturer setup step.
 */
package com.example.sadraseirco

import android.net.Uri
import com.example.sadraseirco.setup.DeviceBrand
import com.example.sadraseirco.setup.DeviceBrandHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class InstallationAndBrandTest {
    @Test
    fun installationIdIsKeptAndSentAsAppId() {
        val id = InstallationIdProvider.get(TestHost.app)
        assertEquals(id, InstallationIdProvider.get(TestHost.app))
        val panel = Uri.parse(AppConfig.panelUrl(TestHost.app))
        assertEquals(id, panel.getQueryParameter(AppConfig.QUERY_APP_ID))
        assertEquals("true", panel.getQueryParameter("driver"))
    }

    @Test
    fun manufacturersMapToBrands() {
        val expected = mapOf(
            "Xiaomi" to DeviceBrand.XIAOMI, "HUAWEI" to DeviceBrand.HUAWEI, "samsung" to DeviceBrand.SAMSUNG,
            "OPPO" to DeviceBrand.OPPO, "vivo" to DeviceBrand.VIVO, "OnePlus" to DeviceBrand.ONEPLUS,
            "Google" to DeviceBrand.GENERIC
        )
        for ((manufacturer, brand) in expected) {
            ShadowBuild.setManufacturer(manufacturer)
            // The manufacturer string is the assertion message, so a failure names the case that
            // broke.
            assertEquals(manufacturer, brand, DeviceBrandHelper.detect())
            assertEquals(manufacturer, brand != DeviceBrand.GENERIC, DeviceBrandHelper.requiresManufacturerSetup())
        }
        ShadowBuild.setManufacturer("samsung")
        // The lowercase manufacturer string comes back capitalized from displayName.
        assertEquals("Samsung", DeviceBrandHelper.displayName())
    }
}
