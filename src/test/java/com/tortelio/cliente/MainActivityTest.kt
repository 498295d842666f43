/*
 * Exercises MainActivity's WebView flow under Robolectric by starting it with the intent launchApp
 * returns and then replaying client callbacks by hand. Each test checks which of the splash, the
 * error layout and the WebView is visible, which URL was last loaded, and which session flag the
 * next launch routes by. start must run before any other helper, because client, loaded, screen
 * and fail all read the activity and WebView that start assigns. The splash hides only after both
 * a recognised initial page has finished and the timer has been advanced on the main looper's
 * clock, in either order.
 */
package com.tortelio.cliente

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

/**
 * BASE is loaded when the session flag is true and LOGIN when it is false or absent. OFFLINE is
 * the bundled asset that connection failures load. OTHER matches neither start page.
 */
private const val BASE = "https://clientes-web.example//cliente/index.php"
private const val LOGIN = "https://clientes-web.example//login_cliente.php"
private const val OFFLINE = "file:///android_asset/error_offline.html"
private const val OTHER = "https://elsewhere.example/"

/**
 * Robolectric's WebView loads nothing, so these tests play its callbacks as Android's WebView would
 * and drive the splash timer with the main looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var web: WebView
    /**
     * These are getters, so they follow web after a later start replaces it.
     */
    private val client get() = shadowOf(web).webViewClient
    private val loaded get() = shadowOf(web).lastLoadedUrl

    /** Starts MainActivity with the intent that LoginActivity sends, or with [intent]. */
    private fun start(intent: Intent = launchApp()) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        web = activity.findViewById(R.id.webView)
    }

    /** Which of the splash, the error layout and the WebView show. */
    private fun screen() = mapOf(R.id.layoutSplash to "splash", R.id.layoutError to "error", R.id.webView to "web")
        .filterKeys { activity.findViewById<View>(it).visibility == View.VISIBLE }.values.joinToString()

    private fun finish(url: String) = client.onPageFinished(web, url)
    /**
     * Runs every main-looper task posted within 2000 ms of virtual time; the tests rely on the
     * splash timer falling inside that window.
     */
    private fun timerRunsOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    /**
     * Reads the flag through a fresh launch, so it reflects whatever MainActivity last stored in
     * the session preferences.
     */
    private fun loggedIn() = launchApp().getBooleanExtra("IS_LOGGED_IN", false)

    /**
     * mainFrame = false produces a subresource request, which lets a test send errors that are not
     * for the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The failing URL is always the last loaded one. newForm chooses between the WebResourceError
     * overload and the deprecated code-and-description overload, so both code paths get exercised.
     */
    private fun fail(code: Int, newForm: Boolean = true, mainFrame: Boolean = true) =
        if (newForm) {
            client.onReceivedError(web, request(loaded, mainFrame), object : WebResourceError() {
                override fun getErrorCode() = code
                override fun getDescription() = "error $code"
            })
        } else {
            @Suppress("DEPRECATION")
            client.onReceivedError(web, code, "error $code", loaded)
        }

    @Test
    fun startPageFollowsTheSessionAndTheSplashWaitsForPageAndTimer() {
        start() // a fresh install: LoginActivity sends false
        assertEquals(LOGIN, loaded)
        // The timer alone is not enough: the splash stays until the start page finishes.
        timerRunsOut()
        assertEquals("splash", screen())
        finish(LOGIN)
        assertEquals("web", screen())

        // An intent without the extra is treated as logged out and loads LOGIN.
        val noExtra = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        start(noExtra)
        assertEquals(LOGIN, loaded)
        start(noExtra.putExtra("IS_LOGGED_IN", true))
        assertEquals(BASE, loaded)
        // BASE with a query string still counts as the initial page. When the page finishes first,
        // the splash waits for the timer.
        finish("$BASE?pedido=7")
        assertEquals("splash", screen())
        timerRunsOut()
        assertEquals("web", screen())
    }

    @Test
    fun unrecognisedStartPageShowsTheErrorLayoutForGood() {
        start()
        finish(OTHER)
        assertEquals("error", screen())
        // Once an unrecognised page has finished, the initial load is over, so neither LOGIN nor
        // the timer clears the error layout.
        finish(LOGIN) // a later page no longer counts as the initial one
        timerRunsOut()
        assertEquals("error", screen())
    }

    @Test
    fun initialLoadErrorsLoadTheOfflinePageOrShowTheErrorLayout() {
        for (newForm in listOf(true, false)) {
            // Connect, host-lookup and timeout failures load the offline asset and keep the
            // splash. Bad-URL loads nothing new and shows the error layout.
            for (code in listOf(WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT)) {
                start()
                fail(code, newForm)
                assertEquals(OFFLINE, loaded)
                assertEquals("splash", screen())
            }
            start()
            fail(WebViewClient.ERROR_BAD_URL, newForm)
            assertEquals(LOGIN, loaded)
            assertEquals("error", screen())
        }

        start()
        // A subframe error is ignored, so the page and the timer still reveal the WebView.
        fail(WebViewClient.ERROR_CONNECT, mainFrame = false)
        finish(LOGIN)
        timerRunsOut()
        // After the WebView is showing, further errors of either form change neither the loaded
        // URL nor the screen.
        for (newForm in listOf(true, false)) {
            fail(WebViewClient.ERROR_CONNECT, newForm)
            fail(WebViewClient.ERROR_BAD_URL, newForm)
        }
        assertEquals(LOGIN, loaded)
        assertEquals("web", screen())

        // The offline asset calls the bridge, which ties this page to the retryConnection path
        // tested below.
        val page = activity.assets.open("error_offline.html").bufferedReader().readText()
        assertTrue(page.contains("AndroidApp.retryConnection()"))
    }

    @Test
    fun retryButtonAndOfflinePageRestartTheLoad() {
        start()
        finish(OTHER)
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals("splash", screen())
        assertEquals(LOGIN, loaded)
        finish(LOGIN)
        timerRunsOut()
        assertEquals("web", screen())

        start()
        fail(WebViewClient.ERROR_HOST_LOOKUP)
        finish(OFFLINE)
        timerRunsOut()
        val bridge = shadowOf(web).getJavascriptInterface("AndroidApp")
        val retry = bridge.javaClass.getMethod("retryConnection")
        assertTrue(retry.isAnnotationPresent(JavascriptInterface::class.java))
        // WebView calls JavaScript interfaces off the main thread, so the method is invoked from
        // another thread. idle() then runs whatever that call posted to the main looper.
        thread { retry.invoke(bridge) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LOGIN, loaded)
        assertEquals("splash", screen())
        // Retry restarts the timer, so the finished page alone leaves the splash showing.
        finish(LOGIN)
        assertEquals("splash", screen())
        timerRunsOut()
        assertEquals("web", screen())
    }

    @Test
    fun finishedPagesStoreTheSessionFlagThatTheNextLaunchRoutesBy() {
        start()
        // The stored flag follows the last finished page: a BASE URL sets true, LOGIN or the
        // registration page sets false, and OTHER leaves the previous value.
        finish("$BASE?pedido=7")
        assertTrue(loggedIn())
        finish(LOGIN)
        assertFalse(loggedIn())
        finish(BASE)
        finish(OTHER)
        assertTrue(loggedIn())
        finish("https://clientes-web.example//registro_cliente.php")
        assertFalse(loggedIn())
    }

    @Test
    fun logoutIsCancelledInTheWebViewAndDoneNatively() {
        start()
        finish(BASE)
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=abc")
        // Ordinary navigation is not intercepted and keeps the cookies.
        assertFalse(client.shouldOverrideUrlLoading(web, request(BASE)))
        assertTrue(CookieManager.getInstance().hasCookies())

        // The logout URL is intercepted: cookies are cleared, LoginActivity starts in a cleared
        // task, MainActivity finishes and the stored flag becomes false.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://clientes-web.example//logout_cliente.php")))
        assertFalse(CookieManager.getInstance().hasCookies())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(activity.isFinishing)
        assertFalse(loggedIn())
    }

    @Test
    fun everyFinishedPageGetsTheScriptThatHidesTheHomeIcon() {
        start()
        finish(LOGIN)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("""a[title="Volver a la página principal"]"""))
        start()
        fail(WebViewClient.ERROR_BAD_URL)
        // After a bad-URL error no script has been evaluated yet, and the error layout does not
        // stop the script on a later finished page.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        finish("https://clientes-web.example//cliente/pedidos.php")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("homeIcon.style.display = 'none'"))
    }

    @Test
    fun notificationPermissionIsRequestedUnlessGranted() {
        start()
        // A first start asks for POST_NOTIFICATIONS. After the permission is granted, a second
        // start requests nothing.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun pagePermissionRequestsAreGrantedOnlyWithNotifications() {
        start()
        val granted = mutableListOf<List<String>>()
        var denied = 0
        // Builds a PermissionRequest that records every grant and counts every deny.
        fun ask(vararg resources: String) = shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(BASE)
            override fun getResources() = resources
            override fun grant(resources: Array<String>) { granted += resources.toList() }
            override fun deny() { denied++ }
        })
        // A request naming the notifications resource is granted in full, video capture included.
        // One without it is denied, and granted keeps its single entry.
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "android.webkit.resource.NOTIFICATIONS")
        assertEquals(listOf(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "android.webkit.resource.NOTIFICATIONS")), granted)
        assertEquals(0, denied)
        ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertEquals(1, granted.size)
        assertEquals(1, denied)
    }

    @Test
    fun webViewIsSetUpForThePortal() {
        start()
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && allowContentAccess)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidApp") != null)
    }
}
