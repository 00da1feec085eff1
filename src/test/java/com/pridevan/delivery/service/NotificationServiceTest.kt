/*
 * Tests NotificationService.onMessageReceived by handing it RemoteMessages built from plain
 * bundles. The posted results are read back through the shadow of its NotificationManager. Each
 * test gets a newly created service and an empty notification list.
 */
package com.pridevan.delivery.service

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {

    private val service = Robolectric.buildService(NotificationService::class.java).create().get()
    private val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** A message as Firebase delivers it; "gcm.n.e" marks a notification payload. */
    private fun message(vararg entries: Pair<String, String>): RemoteMessage {
        // Every entry becomes a string extra. RemoteMessage then reads its notification fields
        // from the gcm.n.-prefixed keys.
        val bundle = Bundle()
        entries.forEach { bundle.putString(it.first, it.second) }
        return RemoteMessage(bundle)
    }

    @Test
    fun notificationPayloadIsShown() {
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Shift", "gcm.n.body" to "Starts at 9"))
        // getNotification(0) looks up the notification posted with id 0 and no tag, so the service
        // must post under id 0.
        assertEquals("Shift", shadowOf(notifications.getNotification(0)).contentTitle)
        assertEquals("Starts at 9", shadowOf(notifications.getNotification(0)).contentText)

        // A later message, in a later millisecond, is posted on the same channel.
        Thread.sleep(2)
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.body" to "No title"))
        // The second message also lands at id 0 and replaces the first. Since it carries no title,
        // the title falls back to the app name.
        assertEquals(service.getString(R.string.app_name), shadowOf(notifications.getNotification(0)).contentTitle)
        // Both posts share one channel; posting twice must not leave a second channel.
        assertEquals(1, notifications.notificationChannels.size)
    }

    @Test
    fun dataOnlyOrBodilessMessagesPostNothing() {
        service.onMessageReceived(message("order_id" to "A1"))
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Shift"))
        // Neither message posts anything. The first lacks gcm.n.e, and the second has a title but
        // no body.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
