package com.meldatro.game

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Foreground service that keeps a live game running while MainActivity is in the background. */
class GameService : Service() {

    companion object {
        private const val CHANNEL_ID = "live"
        private const val NOTIFICATION_ID = 1

        @Volatile
        private var onStopped: (() -> Unit)? = null

        /** Throws when the OS refuses to start a foreground service. */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, GameService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, GameService::class.java))
        }

        /** Run when the service stops; the caller clears it before its own stops. */
        fun setOnStopped(cb: (() -> Unit)?) {
            onStopped = cb
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Live game").build()
        )
        val tap = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        startForeground(
            NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Game live")
                .setOngoing(true)
                .setContentIntent(tap)
                .build()
        )
        return START_NOT_STICKY
    }

    /** The OS ends a long data-sync service (API 35): the service stops by itself. */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        onStopped?.invoke()
        super.onDestroy()
    }
}
