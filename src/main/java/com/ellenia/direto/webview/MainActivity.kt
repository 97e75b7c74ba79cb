/*
 * Hosts a web app in a single WebView and connects it to native services. onCreate prepares
 * preferences, the Facebook and Firebase SDKs, and the WebView's settings, clients and JavaScript
 * bridge, then restores a saved cookie and tints the status bar from a color flow. Companion
 * fields are static state that other code can set: a geolocation callback answered in
 * onRequestPermissionsResult, a flag that lets activity results reach the Facebook callback
 * manager, and a flag that lets a "login" deep link forward its Google state to the web app in
 * onResume. Back presses walk WebView history first, then go to the base URL, then leave.
 */
package com.ellenia.direto.webview

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.ellenia.direto.webview.client.DeliveryDiretoWebChromeClient
import com.ellenia.direto.webview.client.DeliveryWebViewClient
import com.ellenia.direto.webview.client.WebAppInterface
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.usecases.GetWebViewUrlUseCase
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.internal.CallbackManagerImpl
import com.google.firebase.FirebaseApp

import java.net.URLEncoder

import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

import com.ellenia.direto.webview.gateway.PushTokenListener

class MainActivity : AppCompatActivity() {

    /**
     * Created on first use; the same instance is given to DeliveryWebViewClient and receives
     * activity results in onActivityResult.
     */
    private val callbackManager: CallbackManager by lazy { CallbackManagerImpl() }
    /**
     * Assigned in onCreate; onBackPressed and onResume use it, so they rely on onCreate having
     * run.
     */
    lateinit var webView: WebView

    companion object {
        /**
         * Answered once with the result for request code 500, then cleared.
         */
        var geolocationCallback: GeolocationPermissions.Callback? = null
        var geolocationOrigin: String? = null
        /**
         * One-shot flag, cleared before forwarding so later activity results go only to super.
         */
        var awaitingFacebookResult = false
        /**
         * Set here when a back press reloads the base URL; this class never reads it.
         */
        var navigatingToHome = false
        /**
         * Cleared in onResume once a state with social_type "google" is forwarded.
         */
        var pendingGoogleLogin = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (awaitingFacebookResult) {
            awaitingFacebookResult = false
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else if (webView.url != AppSettings.baseUrl()) {
            navigatingToHome = true
            webView.loadUrl(AppSettings.baseUrl())
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The result is ignored. The launcher is registered in onCreate so it exists before the
        // activity starts.
        val notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

        // POST_NOTIFICATIONS is a runtime permission only on Android 13 (TIRAMISU) and later. The
        // request is also skipped when it is already granted or when PushTokenListener says to
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !PushTokenListener.shouldSkipPermissionRequest(this)) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Reading the preferences fails while they are unset, so the "settings" file is attached
        // only on the first creation.
        if (runCatching { AppPreferences.preferences }.isFailure) {
            AppPreferences.preferences = getSharedPreferences("settings", MODE_PRIVATE)
        }

        // Must be stored before the cookie restore below, which reads "brand_encoded" to build the
        // cookie name.
        AppPreferences.savePreference("brand_encoded", getString(R.string.brand_encoded))
        val extraConfig = getString(R.string.extra_config)
        // A blank resource value means the setting is not configured
        AppSettings.storePath = if (extraConfig.isBlank()) null else extraConfig
        FacebookSdk.sdkInitialize(this)
        FirebaseApp.initializeApp(this)
        FirebaseGateway.trackPushOpen(intent)

        webView = findViewById(R.id.webView)

        webView.settings.apply {
            javaScriptEnabled = true
            setSupportZoom(false)
            setGeolocationEnabled(true)
            databaseEnabled = true
            domStorageEnabled = true
            userAgentString = "Android-Web-View-2.19.17"
        }

        webView.addJavascriptInterface(WebAppInterface(this), "android")

        webView.webChromeClient = DeliveryDiretoWebChromeClient(this)
        webView.webViewClient = DeliveryWebViewClient(this, callbackManager, webView)
        // The URL is derived from the deep link's encoded query; without launch data, null is
        // passed.
        webView.loadUrl(GetWebViewUrlUseCase(intent?.data?.encodedQuery))

        val savedCookie = AppPreferences.getPreference("cookie")
        if (savedCookie.isNotEmpty()) {
            // For a brand value "xyz" and a saved cookie "abc", this sets "ddxyz=abc" on the base
            // URL.
            val cookieKey = "dd" + AppPreferences.getPreference("brand_encoded")
            CookieManager.getInstance().setCookie(AppSettings.baseUrl(), "$cookieKey=$savedCookie")
        }

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Collection is tied to lifecycleScope and is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            AppSettings.colorFlow.collect { color ->
                // Status bar uses a darker shade of the theme color
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                // Only brightness is scaled: a value of 1.0 becomes 0.65 while hue and saturation
                // stay the same. HSVToColor returns an opaque color.
                hsv[2] *= 0.65f
                val darkerColor = Color.HSVToColor(hsv)
                window.statusBarColor = darkerColor
            }
        }

        FirebaseGateway.refreshDeviceToken()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 500) {
            // An empty result array, as on a cancelled request, counts as denied. Passing false
            // for retain means the WebView does not remember the decision.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            geolocationCallback?.invoke(geolocationOrigin, granted, false)
            geolocationCallback = null
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume with the same intent, so the deep link is seen again each
        // time. Only the pendingGoogleLogin check keeps it from being posted twice.
        val data = intent?.data
        if (data != null && data.host == "login") {
            val stateParam = intent.data?.getQueryParameter("state")
            if (stateParam != null) {
                // getQueryParameter has already decoded the state; a state that is no JSON object
                // is ignored.
                val stateMap: Map<String, JsonPrimitive>? = runCatching {
                    // A state that is not a JSON object, or that holds nested objects or arrays,
                    // fails to decode and yields null.
                    Json.decodeFromString(MapSerializer(String.serializer(), JsonPrimitive.serializer()), stateParam)
                }.getOrNull()

                // Only a pending Google sign-in is forwarded back to the web app
                val stateMapGoogle: Map<String, JsonPrimitive>? =
                    if (stateMap != null && pendingGoogleLogin &&
                        stateMap["social_type"] == JsonPrimitive("google")) {
                        pendingGoogleLogin = false
                        stateMap
                    }
                    else { null }

                if (stateMapGoogle != null) {
                    // The filtered map is re-encoded to a JSON string before it is URL-encoded.
                    val stateMapGoogleString =
                        Json.encodeToString(MapSerializer(String.serializer(), JsonPrimitive.serializer()), stateMapGoogle)

                    // For example, {"social_type":"google"} becomes
                    // state=%7B%22social_type%22%3A%22google%22%7D.
                    val postData = mapOf("state" to stateMapGoogleString)
                        .map { (key, value) ->
                            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
                        }
                        .joinToString("&")

                    // The body is empty; the state travels only in the query string.
                    webView.postUrl("https://app.example/google/login?$postData", "".toByteArray())
                }
            }
        }
    }
}
