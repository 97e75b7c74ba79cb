/*
 * Decides how the WebView treats each navigation and request. HTTPS URLs on the two app hosts load
 * in place. Google login URLs are rebuilt with an enriched state and opened outside the app.
 * Facebook OAuth URLs go through the Facebook SDK, and everything else goes to an external
 * ACTION_VIEW intent. One-shot flags are shared with MainActivity through its static fields, and
 * reloadPending links an intercepted sign-up close to the next page start.
 */
package com.ellenia.direto.webview.client

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.usecases.UpdateAppColorUseCase
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeliveryWebViewClient(
    private val activity: ComponentActivity,
    private val callbackManager: CallbackManager,
    private val webView: WebView,
) : WebViewClient() {

    /**
     * Set only when a sign-up close URL is intercepted; the next onPageStarted consumes it and
     * reloads the page reached by goBack.
     */
    var reloadPending = false
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // One-shot flag: once a page finishes loading after a home navigation, the back history is
        // cleared so Back cannot return past it.
        if (MainActivity.navigatingToHome) {
            MainActivity.navigatingToHome = false
            webView.clearHistory()
        }
    }

    override fun onPageStarted(view: WebView?, pageUrl: String?, bitmap: Bitmap?) {
        super.onPageStarted(view, pageUrl, bitmap)
        // The flag is cleared before reload(), so the reload's own onPageStarted does not trigger
        // another reload.
        if (reloadPending) {
            reloadPending = false
            webView.reload()
        }
        // Runs for every page start with a non-null URL, in a coroutine that is cancelled with the
        // activity's lifecycle.
        activity.lifecycleScope.launch {
            pageUrl?.let { url -> UpdateAppColorUseCase(url) }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // Matches any host whose path ends in /logout. On a match it wipes every WebView cookie
        // and the stored cookie preference, and the request still loads normally through the
        // default handling.
        if (request?.url?.path?.endsWith("/logout") == true) {
            CookieManager.getInstance().removeAllCookies(null)
            AppPreferences.savePreference("cookie", "")
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String,
    ): Boolean {
        // The state must be a flat JSON object of primitives; a missing state, or one that is not,
        // counts as empty. Keys added below overwrite any of the same name. Returning true keeps
        // the WebView from loading this URL, which is opened externally instead.
        if (url.contains("/google/prepare")) {
            // Raised before the browser is opened, so the app knows a Google login is in flight
            // when it regains focus.
            MainActivity.pendingGoogleLogin = true
            val stateParameter = Uri.parse(url).getQueryParameter("state")

            val parsed = runCatching {
                Json.decodeFromString(
                    MapSerializer(String.serializer(), JsonPrimitive.serializer()),
                    stateParameter ?: "{}"
                )
            }.getOrDefault(emptyMap()).toMutableMap()

            parsed["brand_encoded"] =
                JsonPrimitive(AppPreferences.getPreference("brand_encoded"))

            parsed["social_type"] = JsonPrimitive("google")

            parsed["hostname"] = JsonPrimitive("webshop.example")

            // When no store is set, store_encoded is left out of the state rather than written as
            // null.
            val storeEncoded: String? = AppSettings.storeEncoded
            if (storeEncoded != null) {
                parsed["store_encoded"] = JsonPrimitive(storeEncoded)
            }

            // The scheme value comes from a string resource looked up by its raw id.
            parsed["scheme"] = JsonPrimitive(activity.getString(2131951682))

            val newStateBody = Json.encodeToString(
                MapSerializer(String.serializer(), JsonPrimitive.serializer()),
                parsed
            )

            // The whole JSON becomes a single URL-encoded state parameter, so any other query
            // parameters of the original URL are dropped. For example {"social_type":"google"}
            // becomes state=%7B%22social_type%22%3A%22google%22%7D.
            val stateQuery = mapOf("state" to newStateBody)
                .map { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"}
                .joinToString("&")

            val uri = Uri.parse("https://webshop.example/google/prepare?$stateQuery")

            activity.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
            )
            return true
        } else if (isAppUrl(url)) {
            // Returning false lets the WebView load app pages itself.
            return false
        } else if (url.contains("/a/modal/sign-up/close")) {
            // The close URL is never loaded: the WebView steps back instead, and the page it lands
            // on is reloaded on its next start.
            webView.goBack()
            reloadPending = true
        } else if (url.contains("facebook.com") && url.contains("oauth")) {

            MainActivity.awaitingFacebookResult = true

            // On success, the Facebook access token and a state holding the brand, plus the store
            // only when one is set, are URL-encoded into a login URL. That URL loads inside the
            // WebView rather than externally.
            val onSignIn: (result: LoginResult) -> Unit = { result ->
                val accessToken = result.accessToken.token
                val state = buildJsonObject {
                    put(
                        "brand_encoded",
                        AppPreferences.getPreference("brand_encoded")
                    )
                    AppSettings.storeEncoded?.let { put("store_encoded", it) }
                }
                webView.loadUrl(
                    "https://webshop.example/facebook/login?facebook_token=${
                        URLEncoder.encode(
                            accessToken,
                            StandardCharsets.UTF_8.toString()
                        )
                    }&state=${
                        URLEncoder.encode(
                            state.toString(),
                            StandardCharsets.UTF_8.toString()
                        )
                    }"
                )
            }
            // Only success does anything; cancel and error leave the WebView on its current page,
            // and awaitingFacebookResult stays set.
            LoginManager.getInstance()
                .registerCallback(
                    callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            onSignIn(result)
                        }

                        override fun onCancel() {}

                        override fun onError(error: FacebookException) {}
                    },
                )

            LoginManager.getInstance().logInWithReadPermissions(
                activity,
                listOf("email")
            )
        } else {
            // This covers every remaining URL, including plain-HTTP URLs on the app hosts, because
            // isAppUrl requires HTTPS.
            val uri = Uri.parse(url)
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        return true
    }

    /**
     * Returns true only for an https scheme with a host exactly equal to one of the two listed
     * hosts, ignoring case. Other subdomains, a missing host, or http all give false.
     */
    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host.equals("webshop.example", ignoreCase = true) ||
                host.equals("app.webshop.example", ignoreCase = true))
    }
}
