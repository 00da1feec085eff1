/*
 * Exposes methods that the JavaScript page in the fragment's WebView can call, and turns them into
 * Android actions: a one-time location reading, the dialer, map navigation, starting and stopping
 * two background services, and a looping alarm sound. The location result is sent back later by
 * running script that calls window.emitCurrentLocation with a lat/lng object or null. Both service
 * starts check isServiceRunning first, so calling them again does not start a second copy.
 * alarmPlayer is the only state kept between calls, and startAlarm and stopAlarm share it. Each
 * action reaches Android through context.requireMainActivity().
 */
package com.pridevan.delivery.bridge

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.JavascriptInterface
import androidx.preference.PreferenceManager
import com.google.firebase.iid.FirebaseInstanceId
import com.pridevan.delivery.fragment.WebViewFragment
import com.pridevan.delivery.service.LocationService
import com.pridevan.delivery.service.OnlineOrderService
import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(var context: WebViewFragment) {

    var alarmPlayer: MediaPlayer? = null

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    fun getCurrentLocation() {
        // On API 23 and above without fine-location permission, this only asks for it with request
        // code 1 and then reaches the null emit at the end, so the page must call again once the
        // user has granted it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.requireMainActivity().checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            //have to request permission
            context.requireMainActivity().requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                1
            )
        } else {
            val location = JSONObject()

            //have permission to use gps
            val locationManager =
                context.requireMainActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // When the GPS provider is off, the location settings screen is opened instead, no
            // reading is attempted, and the page gets null.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    context.requireMainActivity().startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // The criteria choose the provider: fine accuracy with speed data, and altitude
                // and bearing not needed.
                val criteria = Criteria()
                criteria.accuracy = Criteria.ACCURACY_FINE
                criteria.isAltitudeRequired = false
                criteria.isSpeedRequired = true
                criteria.isCostAllowed = true
                criteria.isBearingRequired = false

                // A minimum time and distance of zero let the first fix come as soon as possible,
                // and the listener removes itself on that fix, so this gives a single reading.
                locationManager.requestLocationUpdates(
                    0L,
                    0f,
                    criteria,
                    object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            locationManager.removeUpdates(this)
                            val latlng = JSONObject()
                            latlng.put("lat", location.latitude)
                            latlng.put("lng", location.longitude)

                            locationManager.removeUpdates(this)
                            // The JSONObject is inlined as a literal, giving for example
                            // emitCurrentLocation({"lat":12.5,"lng":77.6}), and the window check
                            // avoids a script error if the page has not defined the function.
                            context.evaluateScript("window.emitCurrentLocation && emitCurrentLocation($latlng)")
                        }

                        override fun onStatusChanged(
                            provider: String?,
                            status: Int,
                            extras: Bundle?
                        ) {
                        }

                        override fun onProviderEnabled(provider: String) {}
                        // If the provider is turned off while the request is waiting, the page
                        // gets null in place of a fix.
                        override fun onProviderDisabled(provider: String) {
                            context.evaluateScript("window.emitCurrentLocation && emitCurrentLocation(null)")
                        }
                    }, null
                )

                // Returning here skips the null emit below, because the real answer arrives later
                // through the listener.
                return
            }
        }

        // Reached only after a permission request or the GPS-off branch.
        context.evaluateScript("window.emitCurrentLocation && emitCurrentLocation(null)")
    }

    @JavascriptInterface
    fun getFCMToken(): String? {
        // Can return null until the Firebase instance ID has a token.
        return FirebaseInstanceId.getInstance().token
    }

    @JavascriptInterface
    fun openDialer(phone: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
        // without the user.
        intent.data = Uri.parse("tel:$phone")
        context.requireMainActivity().startActivity(intent)
    }

    @JavascriptInterface
    fun startNavigation(data: String) {
        try {
            // Expects JSON with numeric desLat and desLng, so {"desLat":12.5,"desLng":77.6} gives
            // daddr=12.5,77.6, and a missing or non-numeric key throws JSONException and shows the
            // snackbar instead.
            val jsonData = JSONObject(data)

            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                    "http://maps.google.com/maps?daddr=" + jsonData.getDouble("desLat") + "," + jsonData.getDouble(
                        "desLng"
                    )
                )
            )
            context.requireMainActivity().startActivity(intent)
        } catch (e: JSONException) {
            e.printStackTrace()
            context.requireMainActivity().showSnackbar("Invalid navigation data")
        }
    }

    @JavascriptInterface
    fun startOrdersService(locationId: Long, userPermittedStoreLocations: String, runnerId: Long) {
        // OnlineOrderService reads the extras under these keys, and if it is already running the
        // new values are never delivered.
        if (!isServiceRunning(OnlineOrderService::class.java)) {
            val serviceIntent = Intent(
                context.requireMainActivity(),
                OnlineOrderService::class.java
            )
            serviceIntent.putExtra("location_id", locationId)
            serviceIntent.putExtra("user_permitted_store_locations", userPermittedStoreLocations)
            serviceIntent.putExtra("runner_id", runnerId)

            // From Android O, starting a service from the background needs startForegroundService,
            // and the service must then promote itself with startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.requireMainActivity().startForegroundService(serviceIntent)
            } else {
                context.requireMainActivity().startService(serviceIntent)
            }
        }
    }

    @JavascriptInterface
    fun startLocationSharing() {
        if (!isServiceRunning(LocationService::class.java)) {
            context.requireMainActivity().startService(
                Intent(
                    context.requireMainActivity(),
                    LocationService::class.java
                )
            )
        }
    }

    @JavascriptInterface
    fun stopLocationSharing() {
        context.requireMainActivity()
            .stopService(Intent(context.requireMainActivity(), LocationService::class.java));
    }

    @JavascriptInterface
    fun stopOrdersService() {
        context.requireMainActivity()
            .stopService(Intent(context.requireMainActivity(), OnlineOrderService::class.java));

        // clear() removes every key in the default shared preferences, and apply() writes the
        // change asynchronously.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context.requireMainActivity())
        val editor = preferences.edit()
        editor.clear()

        editor.apply()
    }

    @JavascriptInterface
    fun startAlarm() {
        // A player still ringing from an earlier call is stopped first, so one alarm rings.
        stopAlarm()
        // MediaPlayer.create returns null if it cannot prepare the URI, and then the calls below
        // do nothing and no sound plays.
        alarmPlayer =
            MediaPlayer.create(
                context.requireMainActivity(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            )

        alarmPlayer?.isLooping = true
        alarmPlayer?.start()
    }

    @JavascriptInterface
    fun stopAlarm() {
        // Does nothing when no alarm is set, and clearing the field afterwards stops a released
        // player from being used again.
        alarmPlayer?.stop()
        alarmPlayer?.release()
        alarmPlayer = null
    }

    /**
     * Matches by fully qualified class name, and from Android O getRunningServices lists only this
     * app's own services.
     */
    fun <T> isServiceRunning(serviceClass: Class<T>): Boolean {
        val manager =
            context.requireMainActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    @JavascriptInterface
    fun closeApplication() {
        // finish ends only the hosting activity, so any services started above keep running.
        context.requireMainActivity().finish()
    }

    @JavascriptInterface
    fun getBuildVersion(): String {
        return "1.1"
    }

    /**
     * A fixed platform identifier handed to the page.
     */
    @JavascriptInterface
    fun getName(): String {
        return "ANDROID"
    }

}
