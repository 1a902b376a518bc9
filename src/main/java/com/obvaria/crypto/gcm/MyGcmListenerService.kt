/*
 * Turns incoming GCM push messages into system notifications that open LoginActivity when tapped.
 * onMessageReceived reads the title and message from the message Bundle. Only while the imported
 * receiveNotification flag is true does it pass them to sendNotification. sendNotification builds
 * a high-importance notification with the default sound on one fixed channel and posts it under
 * NotificationID.id. On Android O and newer the channel is registered just before posting, so the
 * notification has a channel to appear in.
 */
package com.obvaria.crypto.gcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.gcm.NotificationID
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.utils.receiveNotification
import com.google.android.gms.gcm.GcmListenerService

class MyGcmListenerService : GcmListenerService() {

    companion object {
        private const val TAG = "MyGcmListenerService"

        private const val MSG_TYPE_GENERAL = "general"
        private const val MSG_TYPE_DESTINO = "destino"
        private const val MSG_TYPE_PARADA_ANTES = "parada_antes"
    }

    override fun onMessageReceived(from: String?, data: Bundle?) {
        // A null bundle or a missing title makes the !! checks throw. A missing message falls back
        // to an empty string, so the notification then shows only its title.
        val title = data!!.getString("title")
        val message = data.getString("message") ?: ""

        Log.d(TAG, "Title: " + title!!)
        // When the flag is false the title is still logged but no notification is posted.
        if (receiveNotification) {
            //Se recive la notificación (Bundle), luego se procesa y se envia
            sendNotification(title, message)
        }
    }

    private fun sendNotification(title: String, message: String, type: String) {
        sendNotification(title, message)
    }

    private fun sendNotification(title: String, message: String) {

        // Tapping the notification opens LoginActivity. CLEAR_TOP removes any activities stacked
        // above an existing LoginActivity in the task.
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent =
            PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_MUTABLE
            )

        // channel stays null below Android O. It is only dereferenced behind the same version
        // check further down, so the !! there always sees a value.
        var channel: NotificationChannel? = null
        val CHANNEL_ID = "my_channel_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(
                CHANNEL_ID,
                "Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Before Android O, NotificationCompat ignores the channel id set here. setAutoCancel
        // dismisses the notification once it is tapped.
        val notificationBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_notify_sta)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setChannelId(CHANNEL_ID)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel!!)
        }

        // If NotificationID.id yields the same value for two messages, the later notification
        // replaces the one already shown under that id.
        notificationManager.notify(NotificationID.id , notificationBuilder.build())
    }
}
