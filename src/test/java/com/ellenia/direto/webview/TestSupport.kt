package com.ellenia.direto.webview

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

import stubs.api.ApiStub

/** The API stand-in, started once, with AppSettings.API_BASE_URL pointed at it. */
val api: ApiStub by lazy { ApiStub().also { System.setProperty("api.base.url", it.url) } }

/**
 * Opens this test's preferences as MainActivity does, with the API stand-in up, no store shown and
 * notifications allowed (so that no permission request is left open).
 */
fun freshApp(): Context {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    AppPreferences.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    AppPreferences.savePreference("brand_encoded", context.getString(R.string.brand_encoded))
    AppSettings.storeEncoded = null
    AppSettings.storePath = null
    api.received.clear()
    return context
}

/** Starts MainActivity as Android does: created, started, resumed and shown. */
fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Runs the main looper until the app's work on other threads has come back and the condition holds. */
fun idleUntil(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met in time")
}

/** A main-frame request for the URL, as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Robolectric's WebView, recording also the URLs that the app posts to. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    val posted = mutableListOf<String>()

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        posted += url
    }
}
