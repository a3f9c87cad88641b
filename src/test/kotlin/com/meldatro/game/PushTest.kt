/*
 * Exercises the push path in Robolectric. A token from PushService reaches the page hook and the
 * bridge. The notification permission request is made and its answer passed to the page. A message
 * goes straight to the page while MainActivity is in front; once the activity is paused, it
 * becomes a notification whose tap intent delivers the payload with wake set to true. The tests
 * share Push.foreground, so each run clears it afterwards.
 */
package com.meldatro.game

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PushTest {

    @After
    fun leaveNoActivityInFront() {
        // Push.foreground is a process-wide field: left set, a later test's token or message could
        // be handed to this test's finished activity.
        Push.foreground = null
    }

    /**
     * Each pair becomes a string entry of the Bundle, so message("kind" to "turn") carries the
     * data map {kind=turn}.
     */
    private fun message(vararg pairs: Pair<String, String>) =
        RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } })

    @Test
    fun aNewTokenReachesThePageAndTheBridge() {
        val web = launch().get().web
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tok-1")
        assertTrue(web.page.calls("_onNativePushToken").single().first.endsWith("(\"tok-1\")"))
        assertEquals("tok-1", web.bridge.getPushToken())
    }

    @Test
    fun notificationPermissionIsAskedThenAnsweredToThePage() {
        val activity = launch().get()
        // Before the permission is held, the bridge answers "asking" and launches the system
        // request; once it is granted, the same call answers "granted".
        assertEquals("asking", activity.web.bridge.requestNotificationPermission())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertTrue(activity.web.page.calls("_onNativePushPermission").single().first.endsWith("(true)"))

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", activity.web.bridge.requestNotificationPermission())
    }

    @Test
    fun aPushReachesThePageInFrontOrComesBackFromANotificationTap() {
        val controller = launch()
        val web = controller.get().web
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onMessageReceived(message("kind" to "turn"))
        assertTrue(web.page.calls("_onNativePush").single().first.endsWith("({\"kind\":\"turn\"})"))

        controller.pause()
        service.onMessageReceived(message("kind" to "chat", "title" to "New message"))
        val nm = controller.get().getSystemService(NotificationManager::class.java)
        // The single posted notification's content intent is unwrapped to the Intent it was built
        // from, which carries the payload extra.
        val tap = shadowOf(shadowOf(nm).allNotifications.single().contentIntent).savedIntent

        // A new activity, then the running one, each deliver it on resume with wake=true.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, Intent(tap)).setup().get()
        val pushed = fresh.web.page.calls("_onNativePush").single().first
        assertTrue(pushed.contains("\"kind\":\"chat\"") && pushed.contains("\"wake\":true"))
        fresh.finish()
        controller.newIntent(Intent(tap)).resume()
        assertEquals(2, web.page.calls("_onNativePush").size)
        assertTrue(web.page.calls("_onNativePush").last().first.contains("\"wake\":true"))

        // A malformed payload is dropped.
        controller.pause().newIntent(Intent(tap).putExtra("com.meldatro.game.PUSH", "{not json")).resume()
        assertEquals(2, web.page.calls("_onNativePush").size)
    }
}
