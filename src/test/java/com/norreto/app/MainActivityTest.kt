/*
 * Robolectric tests that launch the app's MAIN/LAUNCHER activity through launch() and compare
 * shown()'s one-line summary with the string screen() builds. Each test gets a fresh instance, so
 * it also gets its own empty temp file and a ConfigServer on a free port that serves it. @Before
 * points the config.api.url property at that server, and @After stops the server and deletes the
 * file. The tests write the file, the property or SharedPreferences first, then launch, so each
 * launch fetches what that test set up.
 */
package com.norreto.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import stubs.ConfigServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The file starts empty, so until a test writes it the server answers 200 with no body, and a
     * launch shows the fallback branding.
     */
    private val file = Files.createTempFile("branding", ".json")
    /**
     * Port 0 makes the server bind a free port, which the endpoint below reads back.
     */
    private val server = ConfigServer.start(0, file)
    private val endpoint = "http://127.0.0.1:${server.address.port}/api/config"
    /**
     * These are the exact preferences a good fetch saves; the failed-fetch test also seeds them as
     * the cache.
     */
    private val norreto = mapOf(AppConfig.PREFS_URL to "https://norreto.example/",
        AppConfig.PREFS_APP_NAME to "NORRETO", AppConfig.PREFS_BG to "#1B3A5C", AppConfig.PREFS_ACCENT to "#F2F2F2")

    @Before
    fun pointAtTheServer() {
        // Tests that change this property for one launch rely on it being reset here before the
        // next test.
        System.setProperty("config.api.url", endpoint)
    }

    @After
    fun stopTheServer() {
        server.stop(0)
        Files.delete(file)
    }

    private fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Builds shown()'s line for a visible splash with opaque colours: the bars repeat bg, and the
     * name and spinner repeat accent. Example: ("1B3A5C", "NORRETO", "F2F2F2", u) gives "splash
     * visible #FF1B3A5C, bars #FF1B3A5C #FF1B3A5C, NORRETO #FFF2F2F2, spinner #FFF2F2F2, page u".
     */
    private fun screen(bg: String, name: String, accent: String, page: String) =
        "splash visible #FF$bg, bars #FF$bg #FF$bg, $name #FF$accent, spinner #FF$accent, page $page"

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)
    private fun splash(activity: Activity) = activity.findViewById<View>(R.id.splash).visibility

    /**
     * Only the URL and the main-frame flag vary, and those are what the error and link-routing
     * checks branch on.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launchPaintsTheBrandingAndSetsUpTheWebView() {
        // The override carries "; wv", and the assertion below expects the WebView's user agent
        // without it.
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) Chrome")
        val activity = launch().get()
        val fallback = screen("07080D", "MODEM99", "E8C36A", AppConfig.FALLBACK_URL)
        assertEquals(fallback, shown(activity))
        with(webView(activity).settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && useWideViewPort && loadWithOverviewMode)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, mixedContentMode)
            assertEquals(WebSettings.LOAD_DEFAULT, cacheMode)
            assertEquals("Mozilla/5.0 (Linux; Android 15) Chrome", userAgentString)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())

        // Colours that Color.parseColor refuses take the defaults.
        prefs().edit().putString(AppConfig.PREFS_BG, "07080D").putString(AppConfig.PREFS_ACCENT, "gold").commit()
        // This launch finds a bad background and accent in the preferences and no URL or name, so
        // every field falls back.
        assertEquals(fallback, shown(launch().get()))
    }

    @Test
    fun splashHidesOnceOnPageFinishedMainFrameErrorOrTimer() {
        val finished = launch().get()
        val client = shadowOf(webView(finished)).webViewClient
        client.onPageFinished(webView(finished), AppConfig.FALLBACK_URL)
        assertEquals(View.GONE, splash(finished))
        finished.findViewById<View>(R.id.splash).visibility = View.VISIBLE
        // The second onPageFinished leaves the re-shown splash visible, so the hide runs only once
        // per activity.
        client.onPageFinished(webView(finished), AppConfig.FALLBACK_URL)
        assertEquals(View.VISIBLE, splash(finished))

        val failed = launch().get()
        val failedClient = shadowOf(webView(failed)).webViewClient
        // An error on a sub-resource (mainFrame false) keeps the splash; only the main-frame error
        // below hides it.
        failedClient.onReceivedError(webView(failed), request("https://app.example/a.png", false), null)
        assertEquals(View.VISIBLE, splash(failed))
        failedClient.onReceivedError(webView(failed), request(AppConfig.FALLBACK_URL), null)
        assertEquals(View.GONE, splash(failed))

        val hung = launch().get()
        // The splash is still up 2000 ms after launch but gone by 2500 ms, so the timer fires in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(View.VISIBLE, splash(hung))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, splash(hung))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesThroughTheHistoryThenLeaves() {
        val activity = launch().get()
        val webView = shadowOf(webView(activity))
        // With history the first press goes back and keeps the activity. Without it the second
        // press finishes the activity, and goBackInvocations stays at 1.
        webView.setCanGoBack(true)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        webView.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherSchemesOpenOutsideAndWebLinksStay() {
        val activity = launch().get()
        val client = shadowOf(webView(activity)).webViewClient
        // https, http and a relative page all return false and stay in the WebView, so no activity
        // is started.
        for (url in listOf("https://app.example/a", "http://app.example/b", "page.html")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView(activity), request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("mailto:hi@app.example")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "mailto:hi@app.example", started.action to started.dataString)
        // From here startActivity throws when nothing resolves. tel:123 still returns true without
        // throwing, so the failure is handled inside the client.
        shadowOf(activity.application).checkActivities(true) // no app for tel:
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("tel:123")))
    }

    @Test
    fun fileChooserAnswersThePageOnce() {
        val activity = launch().get()
        val chrome = shadowOf(webView(activity)).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Each answer the page receives is recorded as a list, or as null when it is null.
        fun choose(params: WebChromeClient.FileChooserParams? = null) =
            chrome.onShowFileChooser(webView(activity), ValueCallback { answers += it?.toList() }, params)
        val picked = Uri.parse("content://files/1")

        assertTrue(choose())
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // With null params the activity starts its own GET_CONTENT chooser for any type, under
        // request code 1001.
        assertEquals(listOf(1001, Intent.ACTION_GET_CONTENT, "*/*"),
            listOf(chooser.requestCode, chooser.intent.action, chooser.intent.type))
        // ShadowFileChooserParams turns this RESULT_OK into [picked], the first entry of answers.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, Intent().setData(picked))

        // The page's own intent; a second chooser answers the pending one; a cancelled pick.
        val pageIntent = Intent(Intent.ACTION_PICK)
        choose(object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = pageIntent
        })
        assertEquals(pageIntent, shadowOf(activity).nextStartedActivityForResult.intent)
        choose()
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null)

        // A chooser that can't start drops the callback.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(choose())
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, Intent().setData(picked))
        // Entries: the pick at 211, then null when the chooser at 224 answered the pending page
        // chooser, then null for the cancel. The failed chooser at 229 dropped its callback, so
        // the result at 230 added nothing.
        assertEquals(listOf(listOf(picked), null, null), answers)
    }

    @Test
    fun destroyDropsTheSplashTimerAndTheWebView() {
        val controller = launch()
        // After destroy the splash timer must be gone: advancing 2500 ms, past the hide point,
        // leaves the splash visible.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(webView(controller.get())).wasDestroyCalled())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(View.VISIBLE, splash(controller.get()))
    }

    @Test
    fun goodReplyRepaintsReloadsIsSavedAndPaintsTheNextLaunch() {
        Files.writeString(file, """{"url": "https://norreto.example/", "appName": "NORRETO",
            "splashBackground": "#1B3A5C", "accentColor": "#F2F2F2"}""")
        val fetched = screen("1B3A5C", "NORRETO", "F2F2F2", "https://norreto.example/")
        assertEquals(fetched, shown(launch().get()))
        // Equality with the whole map shows the four branding keys were saved and nothing else.
        assertEquals(norreto, prefs().all)
        // With the server stopped the fetch fails, and the saved preferences paint the same
        // screen.
        server.stop(0)
        assertEquals(fetched, shown(launch().get()))
    }

    @Test
    fun blankOrMissingFieldsTakeTheFallbacks() {
        // The URL's surrounding spaces are trimmed. The blank name, empty accent and missing
        // background each take their fallback.
        Files.writeString(file, """{"url": " https://norreto.example/ ", "appName": " ", "accentColor": ""}""")
        assertEquals(screen("07080D", "MODEM99", "E8C36A", "https://norreto.example/"), shown(launch().get()))
    }

    @Test
    fun failedFetchGivesBackTheCacheAndWritesNothing() {
        prefs().edit().apply { norreto.forEach { (key, value) -> putString(key, value) } }.commit()
        val cached = screen("1B3A5C", "NORRETO", "F2F2F2", "https://norreto.example/")
        val other = """{"url": "https://other.example/", "appName": "OTHER"}"""
        // Three failures: a path the server answers with 404, truncated JSON, and an ftp URL. Each
        // must leave both the screen and the cache unchanged, and the reply is the assertion
        // message.
        for ((url, reply) in listOf(endpoint.replace("config", "other") to other, endpoint to "{\"url\": ",
                endpoint to """{"url": "ftp://other.example/", "appName": "OTHER"}""")) {
            System.setProperty("config.api.url", url)
            Files.writeString(file, reply)
            assertEquals(reply, cached, shown(launch().get()))
            assertEquals(reply, norreto, prefs().all)
        }
        // A refused connection must give the same cached screen and still write nothing.
        server.stop(0)
        assertEquals(cached, shown(launch().get()))
        assertEquals(norreto, prefs().all)
    }
}
