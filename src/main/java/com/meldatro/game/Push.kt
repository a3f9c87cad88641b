package com.meldatro.game

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging

/** The push token store, and the link from the push service to the MainActivity in front. */
object Push {

    private const val PREFS = "push"
    private const val KEY_TOKEN = "token"

    /** The MainActivity in front: set on resume, cleared by MainActivity itself. */
    @Volatile
    var foreground: MainActivity? = null

    /** The stored token, "" when there is none yet. */
    fun token(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, "") ?: ""

    /** Asks Firebase Cloud Messaging for the token; it is stored and sent to the page when it comes. */
    fun ensureToken(ctx: Context) {
        val app = ctx.applicationContext
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { if (it != null) onToken(app, it) }
        } catch (e: IllegalStateException) {
            // Firebase isn't set up in this process (no FirebaseApp): there is no token to get.
        }
    }

    /** Stores a new token and hands it to the page in front. */
    fun onToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
        foreground?.pushTokenToPage(token)
    }

    /** Whether the app may post notifications now. */
    fun canNotify(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
