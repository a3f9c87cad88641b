/*
 * Checks under Robolectric that the bridge's setGameLive starts GameService, whose foreground
 * notification reads "Game live", and that game-live ends in three ways: when the service is
 * destroyed, when the page passes "off" or an empty id, or when a new page starts loading.
 */
package com.meldatro.game

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class GameServiceTest {

    @Test
    fun setGameLiveRunsTheForegroundServiceUntilItEnds() {
        val controller = launch()
        val activity = controller.get()
        val app = shadowOf(activity.application)
        val bridge = activity.web.bridge
        val game = ComponentName(activity, GameService::class.java)

        assertEquals("live", bridge.setGameLive("s1", true))
        val started = app.nextStartedService
        assertEquals(game, started.component)
        // The recorded start intent is replayed into a real service instance, so onStartCommand
        // runs and posts the notification read below.
        val service = Robolectric.buildService(GameService::class.java, started).create().startCommand(0, 1)
        assertEquals("Game live", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))
        controller.pause()
        // While a game is live, pausing the activity leaves the WebView unpaused, and a second id
        // asked for while paused is refused.
        assertFalse(activity.web.page.wasOnPauseCalled())
        assertEquals("denied", bridge.setGameLive("s2", true))

        // The service stopping by itself ends game-live: the WebView is paused then.
        service.destroy()
        assertTrue(activity.web.page.wasOnPauseCalled())

        controller.resume()
        assertEquals("off", bridge.setGameLive("off", true))
        // Turning game-live off is expected to stop GameService; an empty id afterwards still
        // answers "off".
        assertEquals(game, app.nextStoppedService.component)
        assertEquals("off", bridge.setGameLive("", true))

        // A new page load ends game-live too.
        bridge.setGameLive("s3", true)
        activity.web.page.webViewClient.onPageStarted(activity.web, "https://app-host.example/", null)
        assertEquals(game, app.nextStoppedService.component)
    }
}
