/*
 * Covers MainActivity's WebView shell: the first load, the user agent suffix, the bridge object
 * and the background colour, and history restored after a recreate. It also covers back handling,
 * bridge calls refused while the page is off the start host, the battery settings fallback, the
 * resume hook's retries and the reload after an unanswered resume off site. Network changes are
 * throttled, and a WebView whose renderer is gone is replaced. Time is advanced with idle, which
 * runs main looper tasks due within the given milliseconds.
 */
package com.meldatro.game

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ShellTest {

    private val start = "https://app-host.example"

    @Test
    fun launchShowsTheGameAndARecreateRestoresIt() {
        val controller = launch()
        val web = controller.get().web
        assertEquals(start, web.page.lastLoadedUrl)
        // Splitting counts the suffix: one occurrence gives two parts, so this fails if the suffix
        // is missing or appended twice.
        assertEquals(1, web.settings.userAgentString.split(" MeldaTroShell/1").size - 1)
        assertTrue(web.page.getJavascriptInterface("MeldaTroNative") is MainActivity.DhbNative)
        assertEquals(Color.parseColor("#0A0E1A"), ((web.parent as View).background as ColorDrawable).color)

        web.page.pushEntryToHistory("$start/table/7")
        controller.recreate()
        // The recreated activity is expected to load the history entry, not the start address.
        assertEquals("$start/table/7", controller.get().web.page.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewThenFinishes() {
        val activity = launch().get()
        activity.web.page.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, activity.web.page.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.web.page.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offOurSiteTheBridgeRefusesAndPageHooksWait() {
        val activity = launch().get()
        val web = activity.web
        // A host that only begins with the start host's name counts as off site. The bridge then
        // gives empty or refusing answers, and the token hook is held back until a page on the
        // start host begins, then delivered within 400 ms.
        web.page.webViewClient.onPageStarted(web, "https://app-host.example.other.example/", null)
        Push.onToken(activity, "tok")
        assertEquals("", web.bridge.getPushToken())
        assertEquals("denied", web.bridge.requestNotificationPermission())
        assertEquals("denied", web.bridge.setGameLive("s1", true))
        assertFalse(web.bridge.openBatterySettings())
        assertTrue(web.page.calls("_onNativePushToken").isEmpty())

        web.page.webViewClient.onPageStarted(web, "$start/lobby", null)
        idle(400)
        assertEquals(1, web.page.calls("_onNativePushToken").size)
        assertEquals("tok", web.bridge.getPushToken())
    }

    @Test
    fun batterySettingsFallBackToTheAppDetails() {
        val activity = launch().get()
        assertTrue(activity.web.bridge.openBatterySettings())
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Only the app's details screen can open.
        shadowOf(activity.application).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.meldatro.game"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        })
        activity.web.bridge.openBatterySettings()
        assertEquals(details.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun resumeHookRetriesUntilTrueAndGivingUpOffSiteReloads() {
        val controller = launch()
        val web = controller.get().web
        controller.pause()
        assertEquals(1, web.page.calls("_onNativePause").size)
        idle(5_000)
        controller.resume()
        // The hook receives the time spent paused in milliseconds, here 5000 after idling 5 s.
        assertTrue(web.page.calls("_onNativeResume").single().first.contains("(5000)"))
        // A "null" answer brings one retry 400 ms later, not at 399 ms; a "true" answer ends the
        // retries, so 30 s more idle adds no call.
        web.page.answer("_onNativeResume", "null")
        idle(399)
        assertEquals(1, web.page.calls("_onNativeResume").size)
        idle(1)
        web.page.answer("_onNativeResume", "true")
        idle(30_000)
        assertEquals(2, web.page.calls("_onNativeResume").size)

        // Away 4 s on another site, and the page never answers: the start page is reloaded.
        web.loadUrl("https://other.example/")
        controller.pause()
        idle(4_000)
        controller.resume()
        // The resume call makes 3; six "null" answers each bring one retry, reaching 9. The
        // seventh gives up and, since the page is off site, reloads the start page instead.
        repeat(7) {
            web.page.answer("_onNativeResume", "null")
            idle(10_000)
        }
        assertEquals(9, web.page.calls("_onNativeResume").size)
        assertEquals(start, web.page.lastLoadedUrl)
    }

    @Test
    fun networkEdgesReachThePageAtMostOnceASecond() {
        val activity = launch().get()
        val web = activity.web
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(1)) // the first network may only seed the baseline
        idle(2_000)
        val before = web.page.calls("_onNativeNetwork").size

        callback.onLost(ShadowNetwork.newInstance(1))
        callback.onAvailable(ShadowNetwork.newInstance(2))
        idle(600)
        callback.onAvailable(ShadowNetwork.newInstance(3))
        idle(600)
        callback.onAvailable(ShadowNetwork.newInstance(4))
        idle()
        // Four network callbacks over 1.2 s reach the page as three calls, false then true then
        // true, since the once-a-second limit folds some edges together.
        val calls = web.page.calls("_onNativeNetwork").drop(before).map { it.first.substringAfterLast('(') }
        assertEquals(listOf("false)", "true)", "true)"), calls)
    }

    @Test
    fun aGoneRendererIsReplacedAndTheFreshPageGetsTheToken() {
        val controller = launch()
        val activity = controller.get()
        Push.onToken(activity, "tok")
        assertEquals("live", activity.web.bridge.setGameLive("s1", true))
        val old = activity.web

        // Returning true reports the crash as handled. The activity is then expected to swap in a
        // fresh WebView, destroy the old one, load the start page and stop GameService.
        assertTrue(old.page.webViewClient.onRenderProcessGone(old, null))
        val fresh = activity.web
        assertNotSame(old, fresh)
        assertTrue(old.page.wasDestroyCalled())
        assertEquals(start, fresh.page.lastLoadedUrl)
        assertEquals(ComponentName(activity, GameService::class.java), shadowOf(activity.application).nextStoppedService.component)

        // The stored token reaches the fresh page once, after a pause and resume.
        controller.pause().resume()
        assertEquals(1, fresh.page.calls("_onNativePushToken").size)
    }
}
