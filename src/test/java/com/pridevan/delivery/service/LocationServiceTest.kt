/*
 * Tests LocationService under Robolectric by driving a real service instance through its
 * controller and its shadowed system services. Fields start in the order they are written. The app
 * and the two managers come first. Then the controller grants fine-location permission, adds an
 * accelerometer, and only after that creates and starts the service. JUnit builds a new test
 * instance for each test, so every test gets a freshly started service. The tests feed GPS fixes
 * or provider changes in through the LocationManager shadow, then check the listeners and the
 * latest foreground notification text.
 */
package com.pridevan.delivery.service

import android.Manifest
import android.app.Notification
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.pridevan.delivery.idleMain
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * The permission and the sensor must exist before create() runs. The first two tests check,
     * with no further setup, that the service is already registered for location updates and with
     * the sensor manager.
     */
    private val controller = run {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
    }
    private val service = controller.get()

    /**
     * This reads EXTRA_TEXT from the notification most recently passed to startForeground, so it
     * always reflects the latest status the service showed.
     */
    private fun notificationText() = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun followsTheGpsInTheForeground() {
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertEquals(app.getString(R.string.starting_gps), notificationText())
        // The service itself is the only location listener, so the list has exactly one element.
        assertEquals(listOf(service), shadowOf(locationManager).getLocationUpdateListeners())

        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 12.5
        shadowOf(locationManager).simulateLocation(fix)
        // The text is checked only after the main looper is idled, so the update does not have to
        // be handled within simulateLocation itself.
        idleMain()
        assertEquals(app.getString(R.string.running), notificationText())
        // A delta of 0.0 demands an exact match, which works because 12.5 is exactly representable
        // as a double.
        assertEquals(12.5, service.lastLocation.latitude, 0.0)
    }

    @Test
    fun destroyedItStopsListeningToTheGpsAndTheAccelerometer() {
        assertTrue(shadowOf(sensorManager).hasListener(service))
        // destroy() runs onDestroy; the next two asserts require both registrations to be gone
        // after it.
        controller.destroy()
        assertFalse(shadowOf(sensorManager).hasListener(service))
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun gpsTurnedOffOpensTheLocationSettings() {
        // Turning the GPS provider off must, once the main looper is idled, both launch the
        // location settings screen and change the notification text to gps_disabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idleMain()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(app.getString(R.string.gps_disabled), notificationText())
    }
}
