/*
 * Hosts the branded site in a full-screen WebView behind a splash overlay. onCreate paints colors
 * and loads the URL from cached branding first, then starts a background fetch whose result
 * repaints the branding and reloads the WebView only when the URL changed. The splash disappears
 * on whichever comes first: a finished page, a main-frame error, or the 2.5 s timer, and
 * splashHidden makes later calls no-ops. File uploads use one pending ValueCallback that
 * onShowFileChooser stores and onActivityResult answers and clears.
 */
package com.norreto.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var configRepo: ConfigRepository
    private lateinit var webView: WebView
    private lateinit var splash: View
    private lateinit var splashName: TextView
    private lateinit var splashSpinner: ProgressBar

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Replaced by the cached URL in onCreate; each fetched URL is compared against it to decide
     * whether to reload.
     */
    private var liveUrl: String = AppConfig.FALLBACK_URL
    /**
     * Set once by hideSplash and never reset, so the splash covers only the first load of this
     * activity.
     */
    private var splashHidden = false

    companion object {
        private const val FILE_CHOOSE = 1001
        private const val SPLASH_MAX_MS = 2500L
    }

    /**
     * Kept in a field so the same instance can be posted and later removed with removeCallbacks.
     */
    private val hideSplashLater = Runnable { hideSplash() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        configRepo = ConfigRepository(this)
        webView = findViewById(R.id.webView)
        splash = findViewById(R.id.splash)
        splashName = findViewById(R.id.splashName)
        splashSpinner = findViewById(R.id.splashSpinner)

        // Paint branding from cache immediately — no blocking network call before first paint.
        val cached = configRepo.cached()
        applyBranding(cached)
        liveUrl = cached.url

        setupWebView()
        webView.loadUrl(liveUrl)

        // Safety net: if the page never fires onPageFinished/onReceivedError
        // (e.g. a silent hang), don't leave the user staring at the spinner forever.
        splash.postDelayed(hideSplashLater, SPLASH_MAX_MS)

        // Then, on a background thread, get the freshest branding + URL.
        configRepo.fetchAsync { branding ->
            runOnUiThread {
                applyBranding(branding)
                // On a failed fetch the callback gets cached(), whose url matches what onCreate
                // already loaded unless prefs changed meanwhile, so no second load happens.
                if (branding.url != liveUrl) {
                    liveUrl = branding.url
                    webView.loadUrl(liveUrl)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Let in-site navigation feel native: back through page history before exiting the app.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    private fun hideSplash() {
        if (splashHidden) return
        splashHidden = true
        // Drops the pending timer once the splash is hidden by a page event, since it would only
        // hit the early return.
        splash.removeCallbacks(hideSplashLater)
        splash.visibility = View.GONE
    }

    private fun applyBranding(branding: ConfigRepository.Branding) {
        // Unparseable config colors make Color.parseColor throw; the literals are the FALLBACK_BG
        // and FALLBACK_ACCENT values with full alpha added.
        val bgColor = parseHex(branding.splashBackground, 0xFF07080D.toInt())
        val accentColor = parseHex(branding.accentColor, 0xFFE8C36A.toInt())

        splash.setBackgroundColor(bgColor)
        // The bars take the splash background and keep it after the splash is gone.
        window.statusBarColor = bgColor
        window.navigationBarColor = bgColor

        splashName.text = branding.appName
        splashName.setTextColor(accentColor)
        splashSpinner.indeterminateTintList = ColorStateList.valueOf(accentColor)
    }

    private fun parseHex(hex: String, fallback: Int): Int {
        return try {
            Color.parseColor(hex)
        } catch (_: Exception) {
            fallback
        }
    }

    private fun setupWebView() {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true            // localStorage / sessionStorage
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // Removes the "; wv" token from the default user agent and leaves the rest as it was.
            userAgentString = userAgentString.replace("; wv", "")
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // URLs with no scheme, and http or https ones, are left for the WebView to load
                // itself.
                val scheme = request.url.scheme ?: return false
                if (scheme == "http" || scheme == "https") return false
                // mailto:, tel:, etc. — hand off to Android rather than breaking the WebView.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    true
                } catch (_: Exception) {
                    // With no app able to handle the scheme, the WebView stays on its page.
                    true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                hideSplash()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Ignore errors for sub-resources (a single broken image/script shouldn't block the app);
                // only fall back to showing the page if the *main* frame itself failed to load.
                if (request?.isForMainFrame == true || request == null) {
                    hideSplash()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier callback that was never answered gets null, which the WebView reads
                // as a cancelled chooser, before the new one replaces it.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                return try {
                    // createIntent builds the picker from the page's accept types; without params,
                    // any openable file is requested.
                    val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "*/*"
                    }
                    startActivityForResult(intent, FILE_CHOOSE)
                    true
                } catch (_: Exception) {
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // not kept here.
                    this@MainActivity.filePathCallback = null
                    false
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSE) {
            // A cancelled pick delivers null, which the WebView treats as no file chosen.
            val results = if (resultCode == RESULT_OK) {
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            } else {
                null
            }
            filePathCallback?.onReceiveValue(results)
            // Clearing the field keeps a later result from answering the same callback twice.
            filePathCallback = null
        }
    }

    override fun onDestroy() {
        // The delayed timer is removed before the WebView is destroyed.
        splash.removeCallbacks(hideSplashLater)
        webView.destroy()
        super.onDestroy()
    }
}
