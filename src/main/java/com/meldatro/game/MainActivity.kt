package com.meldatro.game

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class MainActivity : AppCompatActivity() {

    private companion object {
        const val START_URL = "https://app-host.example"
        const val SITE_HOST = "app-host.example"
        const val SHELL_UA_TOKEN = "MeldaTroShell"
        const val SHELL_UA_SUFFIX = "$SHELL_UA_TOKEN/1"

        /** Name of the JavaScript interface object exposed to the page. */
        const val NATIVE_NAME = "MeldaTroNative"

        const val RELOAD_AFTER_AWAY_MS = 3_000L
        const val NETWORK_UP_DEDUPE_MS = 1_000L

        val BACKGROUND_COLOR =
            Color.parseColor("#0A0E1A")

        /** Hook attempt times in ms, measured from when the hook call was
         *  initiated (not from when an attempt completes). */
        val HOOK_ATTEMPT_AT_MS = longArrayOf(0, 400, 1_200, 2_500, 5_000, 10_000, 20_000)

        /** Last known default network, kept in process scope so an Activity
         *  recreate doesn't lose the baseline and fire a spurious network-up. */
        @Volatile
        var knownDefaultNetwork: Network? = null

        /** onResume ran since process start. */
        @Volatile
        var processResumed = false

        /** The network callback saw its first network since process start;
         *  that first onAvailable only seeds knownDefaultNetwork. */
        @Volatile
        var processSawFirstNetwork = false
    }

    private lateinit var root: FrameLayout
    private lateinit var webView: WebView

    private val debuggable by lazy {
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            onNotificationPermission(granted)
        }

    @Volatile
    private var gameLive = false

    @Volatile
    private var resumed = false

    private var backgroundedAt: Long = 0L

    @Volatile
    private var lastNetworkUpAt: Long = 0L

    /** Token last delivered to the page's hook; "" = none yet. Reset when the
     *  WebView is replaced so the fresh page gets it again on resume. */
    @Volatile
    private var tokenSentToPage: String = ""

    /** Push from a notification tap, delivered to the page on the next resume
     *  (or right away if already resumed). Main thread only. */
    private var pendingPush: String? = null

    /** True while the loaded page is ours (https on SITE_HOST): the bridge
     *  methods behind window.MeldaTroNative refuse otherwise. Read on the
     *  bridge thread, so @Volatile; written on the Main thread. */
    @Volatile
    private var pageIsOurs: Boolean = true

    /** The insets listener saw the keyboard up — a later inset without IME is a
     *  hide, and that's when the bars need re-hiding. Main thread only. */
    private var imeWasVisible = false

    /** Id of the latest resume hook chain; older chains stop retrying.
     *  Main thread only. */
    private var resumeChain = 0

    /** Bumped whenever page calls are invalidated; hook calls captured for an
     *  older generation are dropped. Main thread only. */
    private var pageGeneration = 0

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun dlog(msg: String) {
        if (debuggable) Log.i("DHB", msg)
    }

    private fun loadStart(reason: String) {
        dlog("loadUrl reason=$reason")
        webView.loadUrl(START_URL)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        root = FrameLayout(this).apply {
            setBackgroundColor(BACKGROUND_COLOR)
        }

        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            // Edge-to-edge: pad for system bars, cutout and keyboard here.
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            v.updatePadding(
                left = bars.left,
                top = bars.top,
                right = bars.right,
                bottom = bars.bottom
            )

            // Only the IME open->close edge re-hides the system bars.
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // Posted so the bars are hidden after this inset pass finishes.
            if (imeWasVisible && !imeVisible) v.post { hideSystemBars() }
            imeWasVisible = imeVisible

            // The insets are consumed here, so the WebView doesn't pad for them a second time.
            WindowInsetsCompat.CONSUMED
        }

        if (debuggable) WebView.setWebContentsDebuggingEnabled(true)

        webView = createWebView()
        root.addView(webView, matchParent())
        setContentView(root)
        hideSystemBars()

        // Restore the saved WebView state if possible; otherwise load the start page.
        val restored = savedInstanceState != null &&
                webView.restoreState(savedInstanceState) != null
        dlog("onCreate savedState=${savedInstanceState != null} restored=$restored")
        if (!restored) {
            loadStart(if (savedInstanceState == null) "cold-start" else "restore-failed")
        }

        // Only a fresh start takes the launch intent's push.
        if (savedInstanceState == null) takePushIntent(intent)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    private fun createWebView(): WebView {
        return WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadsImagesAutomatically = true

            // Append once — the UA getter may already contain the token.
            val ua = settings.userAgentString
            // Without the check, each recreated WebView could append the suffix again.
            if (!ua.contains(SHELL_UA_TOKEN)) {
                settings.userAgentString = "$ua $SHELL_UA_SUFFIX"
            }

            // Native entry points refuse outside our site.
            addJavascriptInterface(DhbNative(), NATIVE_NAME)

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Every load re-judges the origin from the incoming URL, and
                    // a new load ends game-live mode.
                    pageIsOurs = isOurSite(url)
                    // Every navigation, including one to our own site, ends game-live mode.
                    if (gameLive) stopGameLive("page-started")
                }

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    dlog("onRenderProcessGone didCrash=${detail?.didCrash()}")
                    // Release game-live mode before the WebView is replaced.
                    if (gameLive) stopGameLive("renderer-gone")
                    // Returning true tells WebView the crash is handled; false would let the app
                    // process be killed with the renderer.
                    replaceWebView()
                    return true
                }
            }
            webChromeClient = WebChromeClient()
            overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    private fun replaceWebView() {
        // Runs on the Main thread: it mutates the view tree and the page-call state.
        runOnUiThread {
            // A queued replacement after finish would build a WebView no one destroys.
            if (isFinishing || isDestroyed) return@runOnUiThread
            dlog("replaceWebView")
            invalidatePageCalls()
            // the token went to the destroyed WebView's page; a later resume
            // must send it to the fresh page
            tokenSentToPage = ""
            // This assumes ours until the fresh page's onPageStarted judges its URL.
            pageIsOurs = true
            root.removeView(webView)
            webView.destroy()
            webView = createWebView()
            root.addView(webView, matchParent())
            loadStart("replaceWebView")
        }
    }

    /** Drops every pending resume chain and page call. */
    private fun invalidatePageCalls() {
        resumeChain++
        pageGeneration++
    }

    private fun isOurSite(url: String?): Boolean {
        return try {
            // A null URL is never ours. The host must match SITE_HOST exactly, so subdomains and
            // http don't count.
            val u = Uri.parse(url ?: return false)
            u.scheme == "https" && u.host == SITE_HOST
        } catch (e: Exception) {
            false
        }
    }

    private fun matchParent() =
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    private fun hideSystemBars() {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.hide(WindowInsetsCompat.Type.systemBars())
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    override fun onStart() {
        super.onStart()
        // Network edges are listened for only between onStart and onStop.
        registerNetworkCallback()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takePushIntent(intent)
        if (resumed) flushPendingPush()
    }

    override fun onPause() {
        resumed = false
        dlog("onPause")

        // The identity check leaves alone any other activity that has since registered itself as
        // foreground.
        if (Push.foreground === this) Push.foreground = null

        // Whichever of onPause and onStop runs first sets the away start, and onResume clears it.
        // For example, pausing at 10,000 ms and resuming at 14,500 ms gives away=4500.
        if (backgroundedAt == 0L) backgroundedAt = SystemClock.elapsedRealtime()

        try {
            // The page is told before the WebView and its timers are paused, so the hook still
            // gets a chance to run.
            webView.evaluateJavascript("window._onNativePause&&window._onNativePause()", null)
        } catch (e: Exception) {
        }

        if (gameLive) {
            // A live game keeps the WebView running while paused.
            dlog("onPause: WebView left running (game live)")
        } else {
            webView.onPause()
            webView.pauseTimers()
        }

        super.onPause()
    }

    override fun onStop() {
        // Some devices fire onStop without a preceding onPause: record the
        // baseline for the next foreground transition either way.
        if (backgroundedAt == 0L) backgroundedAt = SystemClock.elapsedRealtime()

        // Once stopped, pending resume hooks and page calls stop retrying.
        invalidatePageCalls()

        // Baseline the next foreground return is compared against.
        currentDefaultNetwork()?.let { knownDefaultNetwork = it }

        unregisterNetworkCallback()

        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        resumed = true

        Push.foreground = this

        webView.onResume()
        webView.resumeTimers()
        hideSystemBars()

        // Only the first resume in the process seeds the baseline and skips the network-up check.
        // Later Activity instances inherit the process-wide flag.
        val firstResumeInProcess = !processResumed
        processResumed = true
        // The first resume in the process just seeds the baseline.
        if (firstResumeInProcess) knownDefaultNetwork = currentDefaultNetwork()

        if (backgroundedAt != 0L) {
            val away = SystemClock.elapsedRealtime() - backgroundedAt
            backgroundedAt = 0L
            dlog("onResume away=${away}ms")
            notifyPageResumed(away)
        }

        // Tell the page the network came back if the default network changed
        // while the activity was stopped.
        if (!firstResumeInProcess && hasUsableNetwork() &&
            defaultNetworkChangedWhileStopped()) callNetworkUp()

        // The token goes to the page only when it differs from the one already sent to this
        // WebView.
        Push.token(this).takeIf { it.isNotEmpty() && it != tokenSentToPage }
            ?.let { pushTokenToPage(it) }
        flushPendingPush()
    }

    private fun notifyPageResumed(awayMs: Long) {
        // Capturing the id means a newer resume, or any invalidation, ends this chain's retries.
        val chain = ++resumeChain
        callHook(
            { chain == resumeChain }, "window._onNativeResume&&window._onNativeResume($awayMs)",
            // ran out of attempts: reload if away long enough and not on our page.
            onGaveUp = {
                val onOurPage = webView.url
                    ?.let { it != "about:blank" && isOurSite(it) } ?: false
                dlog("resume hook gave up away=${awayMs}ms onOurPage=$onOurPage")
                if (awayMs > RELOAD_AFTER_AWAY_MS && !onOurPage)
                    loadStart("hook-gave-up")
            }
        )
    }

    /** Calls a page hook, retrying on the HOOK_ATTEMPT_AT_MS schedule until it
     *  returns "true", the call stops being current, or attempts run out. */
    private fun callHook(
        isCurrent: () -> Boolean, js: String,
        ourSiteOnly: Boolean = false, onGaveUp: (() -> Unit)? = null
    ) {
        runOnUiThread { attemptHook(isCurrent, ourSiteOnly, js, onGaveUp, SystemClock.uptimeMillis(), 0) }
    }

    private fun attemptHook(
        isCurrent: () -> Boolean, ourSiteOnly: Boolean, js: String,
        onGaveUp: (() -> Unit)?, startUptime: Long, attempt: Int
    ) {
        if (!isCurrent() || isFinishing || isDestroyed) return
        // Retries are posted on the WebView captured here. After a replacement,
        // invalidatePageCalls makes isCurrent false, so a retry queued on the old view does
        // nothing.
        val wv = webView
        // Page-restricted calls aren't made while another site is loaded.
        if (ourSiteOnly && !pageIsOurs) {
            retryOrStopHook(isCurrent, attempt, onGaveUp, startUptime, wv, ourSiteOnly, js)
            return
        }
        try {
            wv.evaluateJavascript(js) { result ->
                dlog("hook ${js.substringBefore('(')} attempt=$attempt result=$result")
                // evaluateJavascript hands back the JSON form of the result. If the hook isn't
                // defined yet, the && guard yields undefined, which arrives as "null", so the call
                // keeps retrying until the page installs the hook and it returns true.
                if (result != "true")
                    retryOrStopHook(isCurrent, attempt, onGaveUp, startUptime, wv, ourSiteOnly, js)
            }
        } catch (e: Exception) {
            retryOrStopHook(isCurrent, attempt, onGaveUp, startUptime, wv, ourSiteOnly, js)
        }
    }

    private fun retryOrStopHook(
        isCurrent: () -> Boolean, attempt: Int, onGaveUp: (() -> Unit)?,
        startUptime: Long, wv: WebView,
        ourSiteOnly: Boolean, js: String
    ) {
        if (!isCurrent()) return
        val next = attempt + 1
        // Seven slots (indices 0 to 6) means the last attempt starts about 20 s after the first.
        // Failing that one calls onGaveUp, at most once per chain.
        if (next >= HOOK_ATTEMPT_AT_MS.size) { onGaveUp?.invoke(); return }
        // Anchored to the first attempt's start, not the last attempt's completion.
        val delay = (HOOK_ATTEMPT_AT_MS[next] + startUptime - SystemClock.uptimeMillis()).coerceAtLeast(0)
        wv.postDelayed(
            { attemptHook(isCurrent, ourSiteOnly, js, onGaveUp, startUptime, next) }, delay
        )
    }

    private fun openBatterySettingsScreen() {
        // Each screen is tried only when the previous one can't be opened.
        val intents = listOf(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        )
        for (intent in intents) {
            try {
                startActivity(intent)
                dlog("battery settings opened: ${intent.action}")
                return
            } catch (e: Exception) {
                // try the next one
            }
        }
    }

    private fun startGameLive(): String {
        // The service is started only while in front. On failure or denial, gameLive stays false.
        if (isFinishing || isDestroyed || !resumed) {
            dlog("setGameLive denied: activity not in front")
            return "denied"
        }
        if (!gameLive) {
            try {
                GameService.start(this)
            } catch (e: Exception) {
                // The OS may refuse to start the service.
                dlog("setGameLive denied: ${e.javaClass.simpleName}")
                return "denied"
            }
            gameLive = true
            // If the service stops on its own, game-live mode ends with it.
            GameService.setOnStopped { releaseGameLive("service-stopped") }
            applyRendererPriority(true)
            dlog("gameLive on")
        }
        return "live"
    }

    private fun stopGameLive(reason: String): String {
        GameService.stop(applicationContext)
        releaseGameLive(reason)
        return "off"
    }

    private fun releaseGameLive(reason: String) {
        // Makes repeated releases (page-started, service-stopped, page-off) harmless.
        if (!gameLive) return
        gameLive = false
        GameService.setOnStopped(null)
        applyRendererPriority(false)

        // The WebView was left running in onPause while live; pause it now
        // if the activity is no longer in front.
        if (!resumed && this::webView.isInitialized && !isDestroyed) {
            try {
                webView.onPause()
                webView.pauseTimers()
            } catch (e: Exception) {
            }
        }
        dlog("gameLive off reason=$reason")
    }

    // While live, the renderer keeps its important priority even when not visible.
    private fun applyRendererPriority(live: Boolean) {
        // setRendererPriorityPolicy needs API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this::webView.isInitialized) {
            try {
                // The second argument is waivedWhenNotVisible, so the renderer keeps important
                // priority while hidden only when live is true.
                webView.setRendererPriorityPolicy(
                    WebView.RENDERER_PRIORITY_IMPORTANT, !live
                )
                dlog("rendererPriority important waivedWhenNotVisible=${!live}")
            } catch (e: Exception) {
            }
        }
    }

    private fun onNotificationPermission(granted: Boolean) {
        callHook(pageCallIsCurrent(), "window._onNativePushPermission&&window._onNativePushPermission($granted)",
            ourSiteOnly = true)
        if (granted) Push.ensureToken(this)
    }

    /** Checks that the page generation hasn't changed since this call was made. */
    private fun pageCallIsCurrent(): () -> Boolean {
        // The generation is captured when the call is made; any later invalidation makes every
        // earlier capture stale.
        val gen = pageGeneration
        return { gen == pageGeneration }
    }

    fun pushTokenToPage(token: String) {
        val call = "window._onNativePushToken&&window._onNativePushToken(${JSONObject.quote(token)})"
        // This is recorded before delivery. A delivery that exhausts its retries is not re-sent on
        // a later resume unless the WebView is replaced.
        tokenSentToPage = token

        // This is public and may be called off the Main thread. Posting keeps pageGeneration reads
        // and hook scheduling on the Main thread.
        runOnUiThread {
            callHook(pageCallIsCurrent(), call, ourSiteOnly = true)
        }
    }

    /** Delivers a push to the page while this activity is in front. Returns
     *  false when it isn't, or when the payload isn't valid JSON. */
    fun deliverPush(json: String, wake: Boolean): Boolean {
        // While not in front, this returns false, and the push stays undelivered here.
        if (!resumed || isFinishing || isDestroyed) return false
        val js = pushJs(json, wake) ?: return false
        runOnUiThread { callHook(pageCallIsCurrent(), js, ourSiteOnly = true) }
        return true
    }

    /** Builds the window._onNativePush call; the payload is parsed as JSON
     *  rather than concatenated, so a malformed one yields null. */
    private fun pushJs(json: String, wake: Boolean): String? = try {
        val obj = JSONObject(json)
        // Pushes from a notification tap always carry wake=true; deliverPush sets it only on
        // request.
        if (wake) obj.put("wake", true)
        "window._onNativePush&&window._onNativePush($obj)"
    } catch (e: Exception) {
        null
    }

    private fun takePushIntent(intent: Intent?) {
        val raw = intent?.getStringExtra("com.meldatro.game.PUSH") ?: return
        // Removing the extra stops a kept or redelivered intent from posting the same push twice.
        intent.removeExtra("com.meldatro.game.PUSH")
        pendingPush = raw
    }

    /** Main thread only, like pendingPush itself. */
    private fun flushPendingPush() {
        val json = pendingPush ?: return
        pendingPush = null
        // A pending push that isn't valid JSON is dropped, not kept for later.
        val js = pushJs(json, wake = true) ?: return
        runOnUiThread { callHook(pageCallIsCurrent(), js, ourSiteOnly = true) }
    }

    private fun registerNetworkCallback() {
        // Registering is idempotent, so a second onStart without onStop adds no second callback.
        if (networkCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The first network seen in this process only sets the baseline.
                if (!processSawFirstNetwork) {
                    processSawFirstNetwork = true
                    knownDefaultNetwork = network
                    return
                }
                val sameNetwork = network == knownDefaultNetwork
                knownDefaultNetwork = network
                // This can fire alongside the onResume check for the same change; callNetworkUp's
                // one-second window lets only one through.
                if (!sameNetwork) callNetworkUp()
            }

            override fun onLost(network: Network) {
                // The baseline is cleared only if the lost network is it; the page is told
                // "offline" for any lost network.
                if (network == knownDefaultNetwork) knownDefaultNetwork = null
                callPage("window._onNativeNetwork&&window._onNativeNetwork(false)")
            }
        }

        try {
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Exception) {
            // Without the callback, only the foreground-return check in onResume remains.
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        // Cleared first, so repeat calls (onStop, then onDestroy) do nothing.
        networkCallback = null
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
        }
    }

    private fun currentDefaultNetwork(): Network? = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.activeNetwork
    } catch (e: Exception) {
        null
    }

    /** Whether the default network differs from the stored baseline (which it
     *  then replaces); false when there is no network. */
    private fun defaultNetworkChangedWhileStopped(): Boolean {
        val nw = currentDefaultNetwork() ?: return false
        val prev = knownDefaultNetwork
        knownDefaultNetwork = nw
        // With no baseline (for example, after onLost cleared it), any network counts as a change.
        return prev == null || prev != nw
    }

    /** The active network has internet and is validated. */
    private fun hasUsableNetwork(): Boolean = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        caps != null &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (e: Exception) {
        false
    }

    private fun callNetworkUp() {
        // Collapse bursts of network-up edges into one call per second.
        val now = SystemClock.elapsedRealtime()
        // lastNetworkUpAt starts at 0, and elapsedRealtime counts from boot, so the first call
        // always passes. Edges at 0 ms and 600 ms give one call; a third edge at 1,200 ms gives
        // another.
        if (now - lastNetworkUpAt < NETWORK_UP_DEDUPE_MS) return
        lastNetworkUpAt = now
        callPage("window._onNativeNetwork&&window._onNativeNetwork(true)")
    }

    private fun callPage(js: String) {
        // A network callback may fire before the WebView exists.
        if (!this::webView.isInitialized) return

        webView.post {
            if (isFinishing || isDestroyed) return@post
            try {
                webView.evaluateJavascript(js, null)
            } catch (e: Exception) {
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state goes into the same bundle that onCreate restores from.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        invalidatePageCalls()
        if (Push.foreground === this) Push.foreground = null
        // The callback is cleared before stopping, so the service's stop doesn't call back into
        // this dying Activity.
        GameService.setOnStopped(null)
        // A dying Activity must not leave the game service running.
        if (gameLive) {
            gameLive = false
            GameService.stop(applicationContext)
        }
        unregisterNetworkCallback()
        // The view is detached before destroy; the field stays set, so later reads find a
        // destroyed view.
        root.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /** Bridge exposed to the page. Runs on a WebView binder thread; every
     *  method refuses when the loaded page isn't ours. */
    inner class DhbNative {

        @JavascriptInterface
        fun getPushToken(): String {
            if (!pageIsOurs) return ""
            return Push.token(this@MainActivity)
        }

        @JavascriptInterface
        fun requestNotificationPermission(): String {
            if (!pageIsOurs) return "denied"
            if (Push.canNotify(this@MainActivity)) {
                Push.ensureToken(this@MainActivity)
                return "granted"
            }
            // Before API 33 there is no runtime notification permission to request, so
            // notifications being off reads as denied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "denied"

            // The answer reaches the page through _onNativePushPermission.
            runOnUiThread {
                if (!isFinishing && !isDestroyed)
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            return "asking"
        }

        /** An empty or "off" session id stops game-live mode; anything else
         *  starts it. Runs on the Main thread and waits up to 1.5 s for the
         *  answer, "denied" on timeout. */
        @JavascriptInterface
        fun setGameLive(sessionId: String?, flag: Boolean): String {
            if (!pageIsOurs) return "denied"
            // A null session id counts as empty and stops game-live mode.
            val sid = sessionId ?: ""

            val out = AtomicReference("denied")
            val done = CountDownLatch(1)
            runOnUiThread {
                try {
                    out.set(
                        if (sid.isEmpty() || sid == "off") stopGameLive("page-off")
                        else startGameLive()
                    )
                } finally {
                    done.countDown()
                }
            }
            // On timeout the posted block can still run later and change game-live mode; only its
            // return value is lost, and the page sees "denied".
            return if (done.await(1500, TimeUnit.MILLISECONDS)) out.get() else "denied"
        }

        @JavascriptInterface
        fun openBatterySettings(): Boolean {
            if (!pageIsOurs) return false
            runOnUiThread {
                if (!isFinishing && !isDestroyed) openBatterySettingsScreen()
            }
            // True means the request was posted, not that a settings screen opened.
            return true
        }
    }
}
