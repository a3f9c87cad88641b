package com.meldatro.game

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Records every script a WebView evaluates, with its callback, for the tests to answer. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
    }

    /** Scripts evaluated so far that call the given hook. */
    fun calls(hook: String) = scripts.filter { it.first.contains("window.$hook(") }

    /** Answers the latest call of the hook as the page would. */
    fun answer(hook: String, result: String) = calls(hook).last().second!!.onReceiveValue(result)
}

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val MainActivity.web: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

val WebView.page: RecordingWebView get() = Shadow.extract(this)

val WebView.bridge get() = page.getJavascriptInterface("MeldaTroNative") as MainActivity.DhbNative

/** Runs the main looper's tasks due within the next ms milliseconds. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
