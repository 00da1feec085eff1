/*
 * Hosts the app's main screen and, on creation, uses low-priority notifications to ask the user
 * for system settings the app's background work depends on. onCreate creates the notification
 * channel first so that the permission notifications that follow can be posted on it. Each
 * notification has its own id (3, 4, 5), and its PendingIntent uses the same number as its request
 * code. Back presses go to the web page when a WebViewFragment is the first child of the host
 * fragment, and destroying the activity stops LocationService.
 */
package com.pridevan.delivery

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar
import com.smartpay.delivery.R
import com.pridevan.delivery.fragment.WebViewFragment
import com.pridevan.delivery.service.LocationService

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var preferences : SharedPreferences

    /**
     * Looked up on first use rather than at construction, so it must not be touched before
     * setContentView in onCreate.
     */
    private val rootLayout : ConstraintLayout by lazy {
        findViewById(R.id.cl_root)
    }

    fun showSnackbar(message: String) {
        val snackbar = Snackbar.make(rootLayout,message, Snackbar.LENGTH_LONG)
        snackbar.show()
    }

    override fun onBackPressed() {
        // The fragment at R.id.fragment is the host; the page being shown is found among its child
        // fragments, and only the first child is checked.
        val frag = supportFragmentManager.findFragmentById(R.id.fragment)
        val fragments = frag?.childFragmentManager?.fragments
        if (fragments?.isNotEmpty()!!) {
            // Let the web page handle the back press when it is showing
            if (fragments[0] is WebViewFragment) {
                (fragments[0] as WebViewFragment).evaluateScript("window.backPress && backPress()")
                // Returning skips super, so the activity stays open and the page decides what back
                // means. If the page defines no backPress, the && expression does nothing and the
                // press is still consumed.
                return
            }
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist from API 26 on; on older versions the builders below ignore
        // the channel id. IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "delivery_app_online_orders",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.delivery_order_service_is_running)
            notificationManager.createNotificationChannel(channel)
        }

        // canDrawOverlays and isIgnoringBatteryOptimizations need API 23, so below that no
        // permission notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                val settingIntent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )

                val pendingIntent = PendingIntent.getActivity(this, 3, settingIntent, PendingIntent.FLAG_IMMUTABLE)
                val notificationBuilder =
                    NotificationCompat.Builder(this, "delivery_app_online_orders")
                notificationBuilder.setContentTitle(getString(R.string.allow_app_overlay_permission_title))
                notificationBuilder.setContentText(getString(R.string.allow_app_overlay_permission_text))
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round)
                notificationBuilder.setContentIntent(pendingIntent)
                notificationBuilder.setAutoCancel(true)
                notificationBuilder.priority = NotificationCompat.PRIORITY_MIN
                val buildNotification = notificationBuilder.build()
                // Posted again on every onCreate until the permission is granted, and it replaces
                // any earlier notification with id 3.
                notificationManager.notify(3, buildNotification)
            } else {
                // Once the permission is granted, this removes a notification left over from an
                // earlier launch.
                notificationManager.cancel(3)
            }

            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val settingIntent =
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )

                val pendingIntent = PendingIntent.getActivity(this, 4, settingIntent, PendingIntent.FLAG_IMMUTABLE)
                val notificationBuilder =
                    NotificationCompat.Builder(this, "delivery_app_online_orders")
                notificationBuilder.setContentTitle(getString(R.string.allow_battery_optimization_permission_title))
                notificationBuilder.setContentText(getString(R.string.allow_battery_optimization_permission_text))
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round)
                notificationBuilder.setContentIntent(pendingIntent)
                notificationBuilder.setAutoCancel(true)
                notificationBuilder.priority = NotificationCompat.PRIORITY_MIN
                val buildNotification = notificationBuilder.build()
                // Like id 3, it repeats on each launch until battery optimizations are ignored,
                // and it is cancelled afterwards.
                notificationManager.notify(4, buildNotification)
            } else {
                notificationManager.cancel(4)
            }

            // MIUI auto start settings screen, only present on Xiaomi devices
            val intent = Intent()
            intent.component = ComponentName("com.miui.securitycenter","com.miui.permcenter.autostart.AutoStartManagementActivity")
            // Returns null when no such activity is installed, so this notification only appears
            // on devices that have that screen.
            val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolveInfo != null) {
                // Nothing here checks whether this permission was granted, so a stored flag limits
                // the notification to one showing per install. The flag is written right after
                // posting.
                val autoStartNotificationShown = preferences.getBoolean("set_mi_auto_start_permission_notification", false)
                if (!autoStartNotificationShown) {
                    val pendingIntent = PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_MUTABLE)
                    val notificationBuilder =
                        NotificationCompat.Builder(this, "delivery_app_online_orders")
                    notificationBuilder.setContentTitle(getString(R.string.allow_auto_start_permission_title))
                    notificationBuilder.setContentText(getString(R.string.allow_auto_start_permission_text))
                    notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round)
                    notificationBuilder.setContentIntent(pendingIntent)
                    notificationBuilder.setAutoCancel(true)
                    notificationBuilder.priority = NotificationCompat.PRIORITY_MIN
                    val buildNotification = notificationBuilder.build()
                    notificationManager.notify(5, buildNotification)
                    preferences.edit().putBoolean("set_mi_auto_start_permission_notification", true).apply()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the background location service whenever this activity is destroyed.
        stopService(Intent(this,LocationService::class.java))
    }

}
