/*
 * Receives Firebase Cloud Messaging messages and shows the notification part of each one as a
 * local notification that opens MainActivity. onMessageReceived takes the body and title from the
 * notification payload and passes them to showNotification, and messages without that payload are
 * ignored. Every message is posted under notification id 0, so a new message replaces the one
 * already on screen.
 */
package com.pridevan.delivery.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pridevan.delivery.MainActivity
import com.smartpay.delivery.R

class NotificationService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification

        notification?.let {
            Log.e("notification", it.body + " " + it.title)
            try {
                // body!! throws when the payload has no body; the catch prints the error and
                // nothing is shown. A null title is allowed, and showNotification falls back to
                // the app name.
                showNotification(it.body!!, it.title)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


    }

    fun showNotification(msg: String, title: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // A tap starts MainActivity with CLEAR_TOP, which removes any activities above an existing
        // MainActivity instance.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        // One fixed channel id serves every message, so messages add no channels.
        val channelId = "delivery_app_notifications"
        val notificationSound: Uri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle(title ?: resources.getString(R.string.app_name))
                .setContentText(msg)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)


        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the message title when there is one, else the app name; the
            // importance is the default level, which plays the notification sound.
            val name: CharSequence = title ?: resources.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel =
                NotificationChannel(channelId, name, importance)
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 0 means each new message replaces the previous notification instead of
        // stacking.
        notificationManager.notify(0, builder.build())

    }
}
