package com.meldatro.game

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in Robolectric, its host here, and prints what the screen then holds.
 *  Run: mvn -q test -Dtest=Start (kept out of the default test run). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val web = root.getChildAt(0) as WebView
        println("URL loaded: " + shadowOf(web).lastLoadedUrl)
        println("User agent: " + web.settings.userAgentString)
        val bridge = shadowOf(web).getJavascriptInterface("MeldaTroNative")
        println("Bridge: window.MeldaTroNative -> " + bridge?.javaClass?.simpleName)
    }
}
