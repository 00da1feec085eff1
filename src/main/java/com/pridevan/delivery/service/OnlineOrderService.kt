/*
 * Keeps a socket.io connection to the orders server open as a foreground service and rebuilds it
 * whenever the network comes back. onStartCommand saves the store location id, runner id and
 * permitted store location ids from the start intent into default SharedPreferences, registers
 * ConnectivityReceiver and goes foreground. On each broadcast with a connected active network, the
 * receiver drops the current socket and builds a new one from the saved values. The new socket
 * joins the store location's room on connect and hands "delivery-order" events to an
 * OrderListener. A sticky restart with a null intent therefore reuses the last saved values.
 */
package com.pridevan.delivery.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import com.pridevan.delivery.listener.OrderListener
import com.smartpay.delivery.R

import io.socket.client.IO
import io.socket.client.Socket

import org.json.JSONArray

import java.net.URISyntaxException

class OnlineOrderService : Service() {
    private val tag = "OrdersSocketService"

    /**
     * Registered in onStartCommand and unregistered in onDestroy; being an inner class, it reads
     * preferences and replaces socketClient.
     */
    private val connectivityReceiver = ConnectivityReceiver()

    private lateinit var preferences: SharedPreferences

    /**
     * Null until the first connected broadcast, then replaced by a new socket on each reconnect.
     */
    private var socketClient: Socket? = null
    private var pending = ""
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        // Must run before onStartCommand or the receiver touch the lateinit preferences, which
        // they do only after onCreate.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        super.onCreate()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // Bundle.getLong returns 0 for a missing key, so this is null only when the intent or its
        // extras are null; in that case the values saved earlier are kept.
        val storeLocationId = intent?.extras?.getLong("location_id")
        if (intent != null && storeLocationId != null) {
            // The extra must hold JSON array text such as ["3","7"]; getString turns each element
            // into a string, and the set drops duplicates.
            val storeLocStrArr =
                intent.extras!!.getString("user_permitted_store_locations")!!
            val runnerId = intent.extras!!.getLong("runner_id")

            val storeLocArr = JSONArray(storeLocStrArr)
            val storeLocationIds = mutableSetOf<String>()
            (0 until storeLocArr.length()).forEach { i ->
                val sloc = storeLocArr.getString(i)
                storeLocationIds.add(sloc)
            }
            // The three values go in as separate edits, each applied asynchronously.
            preferences.edit()
                .putLong("location_id", storeLocationId).apply()
            preferences.edit()
                .putLong("runner_id", runnerId).apply()
            preferences.edit()
                .putStringSet(
                    "user_permitted_store_locations",
                    storeLocationIds
                ).apply()


        }
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver is also called with the
        // current state right after registration, and that call makes the first connection.
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectivityReceiver, filter)
        val notification =
            NotificationCompat.Builder(this, "delivery_app_online_orders")
                .setContentTitle(getString(R.string.delivery_order_service))
                .setContentText(getString(R.string.delivery_order_service_is_running))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN).build()
        startForeground(6, notification)

        // After the system kills the service, START_STICKY recreates it with a null intent, and
        // the receiver then reconnects from the saved preferences.
        return START_STICKY
    }

    /**
     * The socket is disconnected before the receiver is unregistered, and once the receiver is
     * gone no further broadcast can open a new socket.
     */
    override fun onDestroy() {
        socketClient?.disconnect()
        socketClient?.disconnect()
        unregisterReceiver(connectivityReceiver)
        super.onDestroy()
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetInfo = connectivityManager.activeNetworkInfo
            // Only a connected active network triggers a rebuild; broadcasts for a lost network
            // are ignored.
            if (activeNetInfo != null && activeNetInfo.state == NetworkInfo.State.CONNECTED) {
                // The old socket is disconnected before connectOrders replaces the reference, so
                // it does not keep receiving orders.
                disconnectOrders()
                connectOrders()
            }
        }

        private fun connectOrders() {
            // With nothing saved yet, these read 0, 0 and an empty set.
            val storeLocId = preferences.getLong("location_id", 0)
            val runnerId = preferences.getLong("runner_id", 0)
            val storeLocationIds =
                preferences.getStringSet(
                    "user_permitted_store_locations",
                    mutableSetOf<String>()
                )!!
            try {
                // The URL comes from the system property "orders.socket.url", with a built-in
                // default when that property is unset.
                socketClient =
                    IO.socket(System.getProperty("orders.socket.url", "https://app.orders.example/"))
            } catch (e: URISyntaxException) {
                Log.e(tag, "URIEx: ${e.message}; ${e.reason}")
            }

            // The room is joined on every connect: after an automatic reconnect the server no
            // longer has this socket in it.
            socketClient?.apply { on(Socket.EVENT_CONNECT) { emit("add-to-room", storeLocId) } }

            // A new OrderListener is made on each connect, with the service as context, the saved
            // runner id and the permitted store location ids.
            val listener = OrderListener(this@OnlineOrderService, runnerId, storeLocationIds)
            socketClient?.on("delivery-order", listener)
            // connect() comes last, after both handlers are attached, so the first connect event
            // already runs the room join.
            socketClient?.connect()
        }

        /**
         * Only disconnects; the reference stays until connectOrders assigns a new socket.
         */
        private fun disconnectOrders() {
            socketClient?.disconnect()
            socketClient?.disconnect()
        }
    }

}
