package com.pridevan.delivery.listener

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.pridevan.delivery.NewOrderActivityDialog

import io.socket.emitter.Emitter

import org.json.JSONObject

/**
 * Hears the socket's "delivery-order" event. An order for one of the permitted store locations,
 * and for this runner where it names one, is broadcast to the open alert and the web page; when no
 * alert is open, the alert is started with it.
 */
class OrderListener(
    private val context: Context,
    private val runnerId: Long,
    private val permittedStoreLocationIds: Set<String>
) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        // The first argument is used as it is when it is already a JSONObject, and is otherwise
        // parsed from its text.
        val order = args[0] as? JSONObject ?: JSONObject(args[0].toString())
        // An exception here would end the socket's event thread, so a malformed order is dropped.
        val data = order.optJSONObject("data") ?: return
        // Orders for store locations outside the permitted set are ignored; location ids are
        // compared as strings.
        if (data.optString("location_id") !in permittedStoreLocationIds) return
        // A null or absent runner_id leaves the order open to any runner; a set one must be this
        // runner's.
        if (!data.isNull("runner_id") && data.optLong("runner_id") != runnerId) return

        val latestOrder = order.toString()
        val broadcast = Intent("com.pridevan.delivery.NewOrderActivityDialog")
        broadcast.putExtra("latestOrder", latestOrder)
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast)

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The alert sets this flag while it is open. An open alert has already received the
        // broadcast above, so no second alert is started.
        if (!preferences.getBoolean("new_order_activity_open", false)) {
            val alert = Intent(context, NewOrderActivityDialog::class.java)
            // The context need not be an activity, and starting an activity from a non-activity
            // context needs a new task.
            alert.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            alert.putExtra("latestOrder", latestOrder)
            context.startActivity(alert)
        }
    }
}
