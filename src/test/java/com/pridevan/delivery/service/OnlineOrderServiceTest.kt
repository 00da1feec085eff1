/*
 * Tests OnlineOrderService against the OrdersStandIn server, which is reached over HTTP. push
 * POSTs a body to a room and returns how many sockets received it. The service tests start the
 * service with location, store and runner extras, then broadcast a connectivity change so it
 * connects. Next they poll with waitUntil until a push reaches exactly one socket, which shows the
 * service has joined the room. Only then do they push real orders or restart the server. The last
 * test calls OrderListener directly, skipping both the service and the socket.
 */
package com.pridevan.delivery.service

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.pridevan.delivery.NewOrderActivityDialog
import com.pridevan.delivery.OrdersStandIn
import com.pridevan.delivery.idleMain
import com.pridevan.delivery.listener.OrderListener
import com.pridevan.delivery.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class OnlineOrderServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Has the stand-in at [url] push [order] to the sockets in [room]; answers how many received it. */
    private fun push(room: String, order: String, url: String = OrdersStandIn.url): Int {
        // For example, room "12" posts to <url>/orders/12.
        val connection = URL("$url/orders/$room").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(order.toByteArray()) }
        // The reply must be a JSON object with an integer "received" field; otherwise getInt
        // throws JSONException.
        return JSONObject(connection.inputStream.bufferedReader().readText()).getInt("received")
    }

    @Test
    fun ordersForThisRunnerAndItsStoresOpenTheAlert() {
        // The value is read and discarded, so any initialisation that reading it causes happens
        // before the service is built.
        OrdersStandIn.url
        val start = Intent(app, OnlineOrderService::class.java).putExtra("location_id", 12L)
            .putExtra("user_permitted_store_locations", "[\"12\",\"14\"]").putExtra("runner_id", 7L)
        val controller = Robolectric.buildService(OnlineOrderService::class.java, start).create().startCommand(0, 1)
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // The start extras are expected in default preferences. The JSON array text
        // "[\"12\",\"14\"]" is stored as the string set {"12","14"}.
        assertEquals(12L, preferences.getLong("location_id", 0))
        assertEquals(7L, preferences.getLong("runner_id", 0))
        assertEquals(setOf("12", "14"), preferences.getStringSet("user_permitted_store_locations", null))
        assertEquals(6, shadowOf(controller.get()).lastForegroundNotificationId)

        // A connected network makes the service connect and join store 12's room.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idleMain()
        val otherStore = """{"data":{"state":"new","order_id":"B1","location_id":"13"}}"""
        // Each retry pushes another copy of an order for location 13. Location 13 is not among the
        // permitted stores 12 and 14, so none of these copies may open an alert.
        waitUntil { push("12", otherStore) == 1 }
        // This order names runner 8 rather than 7, so it must be ignored as well.
        push("12", """{"data":{"state":"new","order_id":"B2","location_id":"12","runner_id":8}}""")
        // The location and runner are given as numbers here, while the earlier orders use strings.
        val order = """{"data":{"state":"new","order_id":"A1","location_id":12,"runner_id":7}}"""
        push("12", order)

        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, NewOrderActivityDialog::class.java), alert.component)
        // Comparing against JSONObject(order).toString() lets the extra differ from the raw text
        // in key order or spacing, as long as it holds the same JSON.
        assertEquals(JSONObject(order).toString(), alert.getStringExtra("latestOrder"))
        // Exactly one activity started, which shows that B1 and B2 opened nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        controller.destroy()
    }

    @Test
    fun afterTheServerRestartsTheServiceIsBackInItsRoom() {
        OrdersStandIn.url
        // server is used as a process (destroy, waitFor), and url is the address it serves.
        var (server, url) = OrdersStandIn.start(0)
        // Set before the service is built, so it connects to this server instead of
        // OrdersStandIn.url. The finally block puts the old value back.
        System.setProperty("orders.socket.url", url)
        val start = Intent(app, OnlineOrderService::class.java).putExtra("location_id", 12L)
            .putExtra("user_permitted_store_locations", "[\"12\"]").putExtra("runner_id", 7L)
        val controller = Robolectric.buildService(OnlineOrderService::class.java, start).create().startCommand(0, 1)
        try {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            idleMain()
            waitUntil { push("12", "{}", url) == 1 }
            // The link drops while the network stays up: the client reconnects by itself.
            server.destroy()
            server.waitFor()
            // Restarting on the same port keeps the address the client is already retrying.
            server = OrdersStandIn.start(URL(url).port).first
            // The body does not matter. A count of 1 shows the reconnected service has rejoined
            // room 12.
            waitUntil { push("12", "{}", url) == 1 }
        } finally {
            controller.destroy()
            server.destroy()
            System.setProperty("orders.socket.url", OrdersStandIn.url)
        }
    }

    @Test
    fun anOpenAlertHearsTheOrderByBroadcastOnly() {
        // commit() writes synchronously, so the flag is set before the listener reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_order_activity_open", true).commit()
        var heard: String? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                heard = intent.getStringExtra("latestOrder")
            }
        }, IntentFilter("com.pridevan.delivery.NewOrderActivityDialog"))

        // The socket may hand the order on as text; an order naming no runner is for every runner.
        val order = """{"data":{"state":"cancelled","order_id":"A1","location_id":"12"}}"""
        // The listener is given runner 7 and store "12", with the order passed as a String.
        OrderListener(app, 7L, setOf("12")).call(order)
        idleMain()
        assertEquals(order, heard)
        // With the flag set, the order goes only to the local broadcast, delivered as the original
        // text unchanged, and no activity is started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
