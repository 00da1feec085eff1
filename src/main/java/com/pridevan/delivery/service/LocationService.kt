/*
 * Runs as a started foreground service that requests location updates about every 20 seconds and
 * listens to the accelerometer, keeping the latest fix in lastLocation. onStartCommand gets the
 * LocationManager, posts a first notification, then registers this class as both the location
 * listener and the accelerometer listener, and onDestroy removes both registrations. Location
 * fixes, provider changes and the disabled-GPS path send their text through showNotification,
 * which rebuilds the notification and calls startForeground, so one ongoing notification changes
 * its text. While the GPS provider is off, onProviderDisabled and each accelerometer event open
 * the system location settings screen.
 */
package com.pridevan.delivery.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Criteria
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import com.pridevan.delivery.MainActivity
import com.smartpay.delivery.R

import java.util.Calendar
import java.util.Date

class LocationService : Service(), LocationListener, SensorEventListener {

    /**
     * Null until onStartCommand and again after onDestroy; onSensorChanged skips its GPS check
     * while it is null.
     */
    var locationManager: LocationManager? = null
    var sensorManager: SensorManager? = null

    /**
     * Holds the most recent fix; onLocationChanged copies each incoming Location into it with
     * set(), which also overwrites the provider name "last".
     */
    var lastLocation: Location = Location("last")

    /**
     * Does nothing for an empty msg, because everything after the tap intent sits inside the
     * isEmpty check. Otherwise it builds a big-text notification on channel "PridevanDelivery",
     * creates that channel on Oreo and later, and makes the service foreground with it. Any
     * exception along the way is printed and the notification stays as it was.
     */
    fun showNotification(msg: String) {
        val context = this.applicationContext
        var notificationIntent = Intent(applicationContext, MainActivity::class.java)
        notificationIntent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val smallIcon = R.mipmap.ic_launcher
        val title = this.resources.getString(R.string.app_name)
        if (!TextUtils.isEmpty(msg)) {
            // This replaces the flags set above instead of adding to them, so the tap intent
            // carries only CLEAR_TOP and SINGLE_TOP.
            notificationIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            var pendingIntent: PendingIntent? = null

            // The request code is fixed at 100000, so every call asks for the same PendingIntent
            // slot for this MainActivity intent.
            pendingIntent = PendingIntent.getActivity(
                context, 100000, notificationIntent,
                PendingIntent.FLAG_MUTABLE
            )
            val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                context, "PridevanDelivery"
            )

            try {
                builder.setSmallIcon(smallIcon)
                builder.setTicker(title)
                builder.setWhen(0)
                builder.setContentTitle(title)
                builder.setContentIntent(pendingIntent)
                builder.setAutoCancel(false)
                val bigText: NotificationCompat.BigTextStyle = NotificationCompat.BigTextStyle()
                bigText.bigText(msg)
                builder.setStyle(bigText)
                // This overrides the setWhen(0) above, so the shown time is when this message was
                // built.
                builder.setWhen(Calendar.getInstance().timeInMillis)
                // This replaces the small icon set at the start of the builder chain.
                builder.setSmallIcon(R.mipmap.ic_launcher_round)
                builder.setColor(context.resources.getColor(R.color.colorPrimary))
                builder.setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.mipmap.ic_launcher
                    )
                )
                builder.setContentText(msg)
                builder.setChannelId("PridevanDelivery")
                val notification: Notification = builder.build()

                val notificationManager =
                    context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager?
                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name = context.resources.getString(R.string.app_name)
                    // Low importance makes the channel show its notifications without sound.
                    val importance = NotificationManager.IMPORTANCE_LOW
                    val mChannel = NotificationChannel(
                        "PridevanDelivery",
                        name,
                        importance
                    )
                    mChannel.enableLights(true)
                    mChannel.lightColor = Color.RED
                    // This runs on every call; creating a channel with an id that already exists
                    // does not add a second channel.
                    notificationManager?.createNotificationChannel(mChannel)

                }
                // Reusing id 1 replaces the previous text instead of stacking.
                startForeground(1, notification)
            } catch (e: Exception) {
                // Failures are only printed, so a bad resource or a refused startForeground leaves
                // the previous notification text in place.
                e.printStackTrace()
            }
        }
    }

    /**
     * The two coordinate assignments are superseded by set(), which copies every field of the new
     * fix, including latitude and longitude. Each fix then shows the "running" text.
     */
    @SuppressLint("MissingPermission")
    override fun onLocationChanged(location: Location) {
        try {
            val latitude = location.latitude
            val longitude = location.longitude

            // Logs the wall-clock time of each fix at error level, which gives a trace of the
            // actual update interval.
            Log.e("Time", Date().toString())
            //keep updating the current location
            lastLocation.latitude = latitude
            lastLocation.longitude = longitude
            lastLocation.set(location)
            try {
                val msg = this.resources.getString(R.string.running)
                showNotification(msg)


            } catch (ex: Exception) {
                ex.printStackTrace()
            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

   
    /**
     * The provider name is not checked, so disabling any provider this listener receives opens the
     * settings screen.
     */
    override fun onProviderDisabled(provider: String) {
        Log.e("GPS Provider", "Disabled")
        openLocationSettings()
    }

   
    /**
     * Likewise for any provider: the notification switches to the "detecting location" text.
     */
    override fun onProviderEnabled(provider: String) {
        Log.e("GPS Provider", "Enabled")
        val msg = this.resources.getString(R.string.detecting_location)
        showNotification(msg)
    }

    /**
     * Runs on every start request, including a sticky restart with a null intent, which is never
     * read here, so each call repeats the same setup with the same listener objects.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val msg = this.resources.getString(R.string.starting_gps)
        showNotification(msg)
        locationManager?.apply {
            // Fine accuracy and speed are required, and cost is allowed; the LocationManager picks
            // a provider that meets these criteria.
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_FINE
                isAltitudeRequired = false
                isSpeedRequired = true
                isCostAllowed = true
                isBearingRequired = false
            }
            // minTime is 1000 * 20 * 1 = 20000 ms and minDistance is 0, so updates are limited by
            // time only. The null Looper delivers the callbacks on the calling thread's looper,
            // which is the main thread here.
            requestLocationUpdates(1000 * 20 * 1.toLong(), 0F, criteria, this@LocationService, null)

        }
       
        try {
            sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // On a device with no accelerometer, the null result fails the non-null Sensor
            // assignment, and the catch below skips the registration.
            val sensor: Sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            // SENSOR_DELAY_UI delivers events at about UI refresh rate, and each one runs the GPS
            // check in onSensorChanged.
            sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return Service.START_STICKY
    }

   
    /**
     * Starts the settings activity first and then shows the "GPS disabled" text; an exception from
     * startActivity skips the notification update as well.
     */
    fun openLocationSettings() {
        try {
            // open location settings
            val settingsIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // A service has no task of its own: without NEW_TASK, startActivity throws.
            settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(settingsIntent)
            val msg = this.resources.getString(R.string.gps_disabled)
            showNotification(msg)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

   
    /**
     * The event's values are never read; the accelerometer only serves as a frequent trigger, so
     * with GPS off the settings screen is started again at sensor rate.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        // on every sensor event, open the location settings while GPS is disabled
        locationManager?.let {
            val isGpsEnabled = it.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (!isGpsEnabled)
                openLocationSettings()

        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Log.e("--------> accuracy", "changed ")
    }

   
    /**
     * Returns null, so the service cannot be bound and runs only as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

   
    override fun onDestroy() {

        // Location updates and the accelerometer listener are removed before the manager
        // references are dropped.
        locationManager?.removeUpdates(this)
        sensorManager?.unregisterListener(this)
        sensorManager = null
        locationManager = null

        super.onDestroy()
    }

   
    /**
     * Only logs: the status code is matched against the GpsStatus event constants, and any other
     * value is logged as SOMETHING_ELSE.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        Log.e("provider $provider", "status $status")
        val statusString = when (status) {
            GpsStatus.GPS_EVENT_STARTED -> "GPS_EVENT_STARTED"
            GpsStatus.GPS_EVENT_STOPPED -> "GPS_EVENT_STOPPED"
            GpsStatus.GPS_EVENT_FIRST_FIX -> "GPS_EVENT_FIRST_FIX"
            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> "GPS_EVENT_SATELLITE_STATUS"
            else -> "SOMETHING_ELSE"
        }
        Log.d("provider", statusString)

    }

   
    /**
     * Only logs; the service keeps running and keeps its registrations when the task is swiped
     * away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {

        Log.e("task", "removed")
        super.onTaskRemoved(rootIntent)


    }


}
