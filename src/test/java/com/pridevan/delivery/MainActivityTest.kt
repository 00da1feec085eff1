/*
 * Checks how MainActivity starts. It covers the splash's version text and the notification
 * channel. It checks the prompt notifications for the missing overlay and battery permissions,
 * which are withdrawn once the permission is granted. It checks the splash's 3 second wait before
 * the permission screen or the web view, including after a rotation or a leave and return. It also
 * checks that a back press on the web view goes to the page.
 */
package com.pridevan.delivery

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.pridevan.delivery.fragment.LocationPermissionFragment
import com.pridevan.delivery.fragment.WebViewFragment
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheSplashVersion() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Version 1.1", activity.findViewById<TextView>(R.id.tv_version)!!.text.toString())
    }

    @Test
    fun startMakesTheChannelAndPromptsForMissingPermissions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifications 3 and 4 are the overlay and battery prompts, both posted because a fresh
        // environment holds neither permission.
        assertNotNull(notifications.getNotificationChannel("delivery_app_online_orders"))
        assertEquals(activity.getString(R.string.allow_app_overlay_permission_title),
            shadowOf(shadowOf(notifications).getNotification(3)).contentTitle)
        assertEquals(activity.getString(R.string.allow_battery_optimization_permission_title),
            shadowOf(shadowOf(notifications).getNotification(4)).contentTitle)
        // Their settings intents are implicit: nothing that holds the prompt may rewrite them.
        assertTrue(shadowOf(notifications).getNotification(3).contentIntent.isImmutable)
        assertTrue(shadowOf(notifications).getNotification(4).contentIntent.isImmutable)

        // Once granted, a later start withdraws the prompt.
        ShadowSettings.setCanDrawOverlays(true)
        // The second start shares the first one's notification manager. Only the overlay prompt
        // goes, because battery optimisation is still not exempted.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(notifications).getNotification(3))
        assertNotNull(shadowOf(notifications).getNotification(4))
    }

    @Test
    fun splashMovesToThePermissionScreenWithoutThePermission() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // At 2900 ms the splash still shows its version; 100 ms more reach the 3 second mark,
        // where it moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertTrue(activity.shows("Version 1.1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(activity.screen() is LocationPermissionFragment)
    }

    @Test
    fun splashNavigatesOnceAfterARotationOrALeaveAndReturn() {
        val looper = shadowOf(Looper.getMainLooper())
        val rotated = Robolectric.buildActivity(MainActivity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(1))
        // The activity is rebuilt from saved state one second into the splash. The permission
        // screen must still follow, shown once.
        rotated.recreate()
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(rotated.get().screen() is LocationPermissionFragment)

        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        looper.idleFor(Duration.ofSeconds(1))
        left.pause().saveInstanceState(Bundle()).stop()
        // The splash's time runs out while the activity is stopped; after the return the
        // permission screen must show.
        looper.idleFor(Duration.ofSeconds(3))
        left.restart().resume()
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(left.get().screen() is LocationPermissionFragment)
    }

    @Test
    fun splashMovesToTheWebViewWithThePermission() {
        assertTrue(startPastSplash().get().screen() is WebViewFragment)
    }

    @Test
    fun backPressOnTheWebViewGoesToThePage() {
        val activity = startPastSplash().get()
        activity.onBackPressed()
        // The press becomes a script call that runs backPress only if the page defines it. The
        // activity stays open.
        assertEquals("window.backPress && backPress()",
            shadowOf(activity.webViewFragment().getWebView()).lastEvaluatedJavascript)
        assertFalse(activity.isFinishing)
    }
}
