/*
 * Loads the shell's branding and start URL from a remote JSON endpoint and caches the last good
 * result in SharedPreferences. cached() rebuilds a Branding from the stored values, using
 * AppConfig fallbacks field by field. fetchAsync runs fetchNow on a new thread, and every failure
 * path ends in cached(), so the callback always receives a Branding.
 */
package com.norreto.app

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ConfigRepository(context: Context) {

    data class Branding(
        val url: String,
        val appName: String,
        val splashBackground: String,
        val accentColor: String
    )

    /**
     * applicationContext keeps this long-lived prefs handle from holding on to an Activity passed
     * in as context.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE)

    /** Last-known-good branding. Falls back to AppConfig.FALLBACK_* values. */
    fun cached(): Branding = Branding(
        url = prefs.getString(AppConfig.PREFS_URL, AppConfig.FALLBACK_URL) ?: AppConfig.FALLBACK_URL,
        appName = prefs.getString(AppConfig.PREFS_APP_NAME, AppConfig.FALLBACK_NAME) ?: AppConfig.FALLBACK_NAME,
        splashBackground = prefs.getString(AppConfig.PREFS_BG, AppConfig.FALLBACK_BG) ?: AppConfig.FALLBACK_BG,
        accentColor = prefs.getString(AppConfig.PREFS_ACCENT, AppConfig.FALLBACK_ACCENT) ?: AppConfig.FALLBACK_ACCENT
    )

    /**
     * Fetches fresh branding in the background. Callback always runs on the
     * background thread; MainActivity posts it back to the UI thread.
     */
    fun fetchAsync(callback: (Branding) -> Unit) {
        Thread {
            val result = runCatching { fetchNow() }
            // getOrElse turns timeouts, I/O errors, malformed JSON and a rejected url into the
            // cached branding.
            callback(result.getOrElse { cached() })
        }.start()
    }

    private fun fetchNow(): Branding {
        val conn = (URL(AppConfig.CONFIG_API_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000
            readTimeout = 3000
            requestMethod = "GET"
            useCaches = false
        }
        try {
            // A 404 or 500, for example, yields the cached branding without reading the body or
            // writing prefs.
            if (conn.responseCode !in 200..299) return cached()
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)

            // Blank or missing text fields fall back to AppConfig defaults, but url has none:
            // optString gives an empty string, normalizeUrl rejects it, and the whole fetch falls
            // back to cache.
            val branding = Branding(
                url = normalizeUrl(json.optString("url")),
                appName = json.optString("appName", AppConfig.FALLBACK_NAME)
                    .ifBlank { AppConfig.FALLBACK_NAME },
                splashBackground = json.optString("splashBackground", AppConfig.FALLBACK_BG)
                    .ifBlank { AppConfig.FALLBACK_BG },
                accentColor = json.optString("accentColor", AppConfig.FALLBACK_ACCENT)
                    .ifBlank { AppConfig.FALLBACK_ACCENT }
            )

            prefs.edit()
                .putString(AppConfig.PREFS_URL, branding.url)
                .putString(AppConfig.PREFS_APP_NAME, branding.appName)
                .putString(AppConfig.PREFS_BG, branding.splashBackground)
                .putString(AppConfig.PREFS_ACCENT, branding.accentColor)
                .apply()

            return branding
        } finally {
            conn.disconnect()
        }
    }

    private fun normalizeUrl(raw: String): String {
        val u = raw.trim()
        require(u.startsWith("https://") || u.startsWith("http://"))
        return u
    }
}
