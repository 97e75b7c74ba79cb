package com.ellenia.direto.webview.config

import android.graphics.Color

import kotlinx.coroutines.flow.MutableStateFlow

object AppSettings {
    /**
     * The web shop's API. The system property api.base.url, read on each use, points it elsewhere,
     * such as at the stand-in in stubs/api.
     */
    val API_BASE_URL: String
        get() = System.getProperty("api.base.url", "https://api.webshop.example")

    /** The store page being shown, or null on the brand's home page. */
    var storeEncoded: String? = null

    /** The store path configured for this build (extra_config); null when none is. */
    var storePath: String? = null

    /** The theme colour: the brand's, or the shown store's. The status bar follows it. */
    val colorFlow = MutableStateFlow(Color.BLACK)

    /** The brand's home page; each store sits one path segment below it. */
    fun baseUrl(): String = "https://webshop.example/" + AppPreferences.getPreference("brand_encoded")
}
