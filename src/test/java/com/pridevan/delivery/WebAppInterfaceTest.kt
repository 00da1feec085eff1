/*
 * Exercises the bridge object that the web view exposes to the page, on an activity past the
 * splash with the location permission. It covers a single location fix and the two cases with no
 * location, the dialer, map navigation, the orders and location services, the looping alarm, and
 * the token, version, name and close calls. Answers to the page are read as the script last
 * evaluated on the web view's shadow; intents and services are read from the activity's shadow.
 */
package com.pridevan.delivery

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.google.firebase.provider.FirebaseInitProvider
import com.pridevan.delivery.bridge.WebAppInterface
import com.pridevan.delivery.service.LocationService
import com.pridevan.delivery.service.OnlineOrderService
import com.smartpay.delivery.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    private val activity = startPastSplash().get()
    private val webView = shadowOf(activity.webViewFragment().getWebView())
    /** The bridge as the page sees it: the object registered on the web view. */
    private val bridge = webView.getJavascriptInterface(activity.getString(R.string.bridge)) as WebAppInterface
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The bridge's answer when it has no location. The window check makes it do nothing on a page
     * without that function.
     */
    private val noLocation = "window.emitCurrentLocation && emitCurrentLocation(null)"

    @Test
    fun currentLocationIsOneFix() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        bridge.getCurrentLocation()
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 12.5
        fix.longitude = 77.25
        // simulateLocation hands the fix to the listener the bridge registered with the GPS
        // provider.
        shadowOf(locationManager).simulateLocation(fix)
        idleMain()
        assertEquals("window.emitCurrentLocation && emitCurrentLocation({\"lat\":12.5,\"lng\":77.25})",
            webView.lastEvaluatedJavascript)
        // After the first fix the bridge removes its listener, so exactly one fix is sent.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun currentLocationWithoutPermissionAsksForItAndAnswersNull() {
        // This takes back the grant made by startPastSplash.
        shadowOf(activity.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bridge.getCurrentLocation()
        val request = shadowOf(activity).lastRequestedPermission
        // The bridge asks with request code 1 and answers the page with null right away.
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        assertEquals(noLocation, webView.lastEvaluatedJavascript)
    }

    @Test
    fun currentLocationWithGpsOffOpensTheSettingsAndAnswersNull() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        bridge.getCurrentLocation()
        // With GPS off the bridge opens the location source settings and answers null.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(noLocation, webView.lastEvaluatedJavascript)
    }

    @Test
    fun dialerAndNavigation() {
        bridge.openDialer("+911234")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+911234"), dial.data)

        bridge.startNavigation("""{"desLat":12.97,"desLng":77.59}""")
        // desLat and desLng become the daddr of a maps link, latitude first: 12.97 and 77.59 give
        // daddr=12.97,77.59.
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=12.97,77.59"), shadowOf(activity).nextStartedActivity.data)

        // A latitude that is not a number, with no longitude, starts nothing. The message shows
        // only after the looper runs.
        bridge.startNavigation("""{"desLat":"north"}""")
        idleMain()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.shows("Invalid navigation data"))
    }

    @Test
    fun ordersServiceStartsWithItsExtrasAndStopsClearingThePreferences() {
        bridge.startOrdersService(12L, "[\"12\",\"14\"]", 7L)
        val start = shadowOf(activity).nextStartedService
        assertEquals(ComponentName(activity, OnlineOrderService::class.java), start.component)
        // The three arguments become the extras location_id, user_permitted_store_locations (the
        // JSON text unchanged) and runner_id.
        assertEquals(12L, start.getLongExtra("location_id", 0))
        assertEquals("[\"12\",\"14\"]", start.getStringExtra("user_permitted_store_locations"))
        assertEquals(7L, start.getLongExtra("runner_id", 0))

        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // A stored runner_id shows that stopping clears the whole set of default preferences.
        preferences.edit().putLong("runner_id", 7L).apply()
        bridge.stopOrdersService()
        assertEquals(ComponentName(activity, OnlineOrderService::class.java), shadowOf(activity).nextStoppedService.component)
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun locationSharingStartsAndStopsTheLocationService() {
        bridge.startLocationSharing()
        assertEquals(ComponentName(activity, LocationService::class.java), shadowOf(activity).nextStartedService.component)
        bridge.stopLocationSharing()
        assertEquals(ComponentName(activity, LocationService::class.java), shadowOf(activity).nextStoppedService.component)
    }

    @Test
    fun alarmRingsLoopingUntilStopped() {
        alarmSoundPlayable()
        bridge.startAlarm()
        val first = bridge.alarmPlayer!!
        // A second start leaves one alarm ringing, the one that stopAlarm reaches.
        bridge.startAlarm()
        val alarm = bridge.alarmPlayer!!
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        assertTrue(alarm.isPlaying && alarm.isLooping)
        bridge.stopAlarm()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).state)
    }

    @Test
    fun tokenVersionNameAndClose() {
        // Robolectric starts no content provider by itself: the manifest's Firebase initialiser is started here.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.smartpay.delivery.firebaseinitprovider")
        // With Firebase set up but no token yet, the bridge answers null.
        assertNull(bridge.getFCMToken())
        // The version is the app's version name; the name is the fixed platform string ANDROID.
        assertEquals("1.1", bridge.getBuildVersion())
        assertEquals("ANDROID", bridge.getName())
        bridge.closeApplication()
        assertTrue(activity.isFinishing)
    }
}
