package com.norreto.app

/**
 * Single source of truth for the shell.
 */
object AppConfig {

    /**
     * Remote config endpoint returning the branding JSON. The JVM system property config.api.url,
     * when set, points it elsewhere (a server on this machine); it is read at each fetch.
     */
    val CONFIG_API_URL: String
        get() = System.getProperty("config.api.url") ?: "https://config.example/api/config"

    // Used if there's no network AND no cached value from a previous run.
    const val FALLBACK_URL = "https://app.example"
    const val FALLBACK_NAME = "MODEM99"
    const val FALLBACK_BG = "#07080D"
    const val FALLBACK_ACCENT = "#E8C36A"

    // SharedPreferences keys (cache of the last-known-good config)
    const val PREFS_NAME = "modem99_prefs"
    /**
     * These keys persist on the device. Renaming one orphans the stored value, so the fallbacks
     * apply until a fetch succeeds.
     */
    const val PREFS_URL = "live_url"
    const val PREFS_APP_NAME = "app_name"
    const val PREFS_BG = "splash_bg"
    const val PREFS_ACCENT = "accent"
}
