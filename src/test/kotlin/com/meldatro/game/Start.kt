package com.meldatro.game

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in Robolectric, its host here, and prints what the screen then holds.
 *  Run: mvn -q test -Dtest=Start (kept out of the default test run). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val web = launch().get().web
        println("URL loaded: " + shadowOf(web).lastLoadedUrl)
        println("User agent: " + web.settings.userAgentString)
        val bridge = shadowOf(web).getJavascriptInterface("MeldaTroNative")
        println("Bridge: window.MeldaTroNative -> " + bridge?.javaClass?.simpleName)
    }
}
