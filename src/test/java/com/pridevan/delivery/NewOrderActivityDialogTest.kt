/*
 * Checks the new order alert. It opens with the order from its intent, rings the alarm in a loop,
 * marks itself open in the preferences, and counts orders broadcast to it, while cancellations
 * name the order and lower the count. Take action, dismiss and the back key each close it and stop
 * the sound, and destroying it clears the open flag. The field initialisers build a fresh alert
 * for every test.
 */
package com.pridevan.delivery

import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.smartpay.delivery.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NewOrderActivityDialogTest {

    private val app = RuntimeEnvironment.getApplication()
    private val newOrder = """{"data":{"state":"new","order_id":"A1"}}"""
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The alarm sound must be registered with the shadow player before setup, since the alert is
     * already playing once setup returns.
     */
    private val controller = run {
        alarmSoundPlayable()
        Robolectric.buildActivity(NewOrderActivityDialog::class.java,
            Intent(app, NewOrderActivityDialog::class.java).putExtra("latestOrder", newOrder)).setup()
    }
    private val alert = controller.get()

    private fun broadcast(order: String) {
        LocalBroadcastManager.getInstance(app)
            .sendBroadcast(Intent("com.pridevan.delivery.NewOrderActivityDialog").putExtra("latestOrder", order))
        // LocalBroadcastManager delivers on the main looper, so it is run before the views are
        // read.
        idleMain()
    }

    private fun shown(title: Int, message: String) {
        assertEquals(app.getString(title), alert.titleView.text.toString())
        assertEquals(message, alert.messageView.text.toString())
    }

    @Test
    fun newOrdersRingAndAreCounted() {
        // The order from the intent counts as the first, so the message shows 1; a broadcast order
        // makes it 2.
        shown(R.string.new_order_received, app.getString(R.string.new_order_received_message, 1))
        assertTrue(alert.mediaPlayer.isPlaying && alert.mediaPlayer.isLooping)
        assertTrue(preferences.getBoolean("new_order_activity_open", false))

        broadcast(newOrder)
        shown(R.string.new_order_received, app.getString(R.string.new_order_received_message, 2))
    }

    @Test
    fun cancellationsNameTheOrderAndLowerTheCountNotBelowZero() {
        // A cancellation shows its channel_id when it has one, here C9.
        broadcast("""{"data":{"state":"cancelled","order_id":"A1","channel_id":"C9"}}""")
        shown(R.string.order_cancelled, app.getString(R.string.order_cancelled_message, "C9"))
        // The count falls from 1 to 0.
        assertEquals(0, alert.orderCount)

        broadcast("""{"data":{"state":"cancelled","order_id":"A2"}}""")
        // Without a channel_id the message shows the order_id. A second cancellation at 0 keeps
        // the count at 0.
        shown(R.string.order_cancelled, app.getString(R.string.order_cancelled_message, "A2"))
        assertEquals(0, alert.orderCount)
    }

    @Test
    fun takeActionOpensTheAppAndClosesTheAlert() {
        alert.findViewById<View>(R.id.new_order_take_action)!!.performClick()
        // The alert opens MainActivity, finishes, and stops its player.
        assertEquals(ComponentName(alert, MainActivity::class.java), shadowOf(alert).nextStartedActivity.component)
        assertTrue(alert.isFinishing)
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(alert.mediaPlayer).state)

        controller.destroy()
        // The open flag is cleared only on destroy, so it is checked after it.
        assertFalse(preferences.getBoolean("new_order_activity_open", true))
    }

    @Test
    fun closedByTheBackKeyTheAlertStopsRinging() {
        alert.onBackPressed()
        assertTrue(alert.isFinishing)
        controller.pause().stop().destroy()
        // END is the shadow player's state once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alert.mediaPlayer).state)
    }

    @Test
    fun dismissOnlyClosesTheAlert() {
        alert.findViewById<View>(R.id.new_order_dismiss)!!.performClick()
        assertNull(shadowOf(alert).nextStartedActivity)
        assertTrue(alert.isFinishing)
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(alert.mediaPlayer).state)
        // Dismissing also brings the count from 1 back to 0.
        assertEquals(0, alert.orderCount)
    }
}
