/*
 * Checks what the location permission screen does with each answer. A grant moves to the web view.
 * A denial the system may ask about again shows a snackbar and stays on the screen. A final denial
 * or an interrupted request opens this app's settings page. Every test goes through answer, which
 * passes the splash, presses the grant button and returns the result to the activity.
 */
package com.pridevan.delivery

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.pridevan.delivery.fragment.LocationPermissionFragment
import com.pridevan.delivery.fragment.WebViewFragment
import com.smartpay.delivery.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationPermissionFragmentTest {

    /**
     * Shows the permission screen, presses its button and answers the request with [result];
     * null answers as an interrupted request does, with empty arrays.
     */
    private fun answer(result: Int?): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Three seconds of looper time pass the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.findViewById<View>(R.id.btn_grant_location_permission)!!.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // The button must ask for fine location alone.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Only a grant changes the shadow's permission state. For a denial or null it stays
            // ungranted, as it is at start.
            shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (result == null) {
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        } else {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        idleMain()
        return activity
    }

    @Test
    fun grantMovesToTheWebView() {
        OrdersStandIn.url
        assertTrue(answer(PackageManager.PERMISSION_GRANTED).screen() is WebViewFragment)
    }

    @Test
    fun denialThatMayBeAskedAgainShowsTheSnackbarAndStays() {
        // With this flag set, the denial counts as one that may be asked again, so the settings
        // page must not open.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val activity = answer(PackageManager.PERMISSION_DENIED)
        assertTrue(activity.shows(activity.getString(R.string.please_grant_location_access_permission)))
        assertTrue(activity.screen() is LocationPermissionFragment)
        assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun finalDenialOrAnInterruptedRequestOpensTheAppSettings() {
        // Without the rationale flag, both a plain denial and the empty interrupted answer count
        // as final.
        for (result in listOf(PackageManager.PERMISSION_DENIED, null)) {
            val activity = answer(result)
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            // The settings page is opened for this app's own package, through a package: URI.
            assertEquals(Uri.parse("package:com.smartpay.delivery"), settings.data)
            assertTrue(activity.screen() is LocationPermissionFragment)
        }
    }
}
