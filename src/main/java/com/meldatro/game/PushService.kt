package com.meldatro.game

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/** Takes push tokens and messages from Firebase Cloud Messaging. A message goes to the page in
 *  front; otherwise it becomes a notification whose tap opens MainActivity with the payload. */
class PushService : FirebaseMessagingService() {

    private companion object {
        const val CHANNEL_ID = "push"
    }

    override fun onNewToken(token: String) = Push.onToken(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val json = JSONObject(data).toString()
        if (Push.foreground?.deliverPush(json, false) == true) return

        val nm = NotificationManagerCompat.from(this)
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("Game messages").build()
        )
        val id = json.hashCode()
        // MainActivity takes the payload from this extra and delivers it on resume.
        val open = Intent(this, MainActivity::class.java).putExtra("com.meldatro.game.PUSH", json)
        val tap = PendingIntent.getActivity(
            this, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        nm.notify(
            id, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(data["title"] ?: getString(R.string.app_name))
                .setContentText(data["body"])
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build()
        )
    }
}
