/*
 * Saves the login token, then fetches the auth cookie for the saved brand. If a cookie arrives, it
 * is stored, set in the WebView cookie store for the base URL, and the device token is refreshed.
 */
package com.ellenia.direto.webview.usecases

import android.webkit.CookieManager
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.direto.webview.gateway.FirebaseGateway
import kotlinx.coroutines.flow.first

object LoginUseCase {

    suspend operator fun invoke(token: String) {
        AppPreferences.savePreference("token", token)

        // Only the first emission is used, and a null or failed result skips every cookie step, so
        // only the token stays saved.
        DeliveryDiretoGateway.observeAuthCookie(AppPreferences.getPreference("brand_encoded")).first()
            ?.getOrNull()
            ?.let { cookie ->
                AppPreferences.savePreference("cookie", cookie)
                // For brand key "xyz" and cookie "abc" this gives "ddxyz=abc".
                val cookieString = "dd${AppPreferences.getPreference("brand_encoded")}=$cookie"

                CookieManager
                    .getInstance()
                    .setCookie(AppSettings.baseUrl(), cookieString)

                FirebaseGateway.refreshDeviceToken()
            }
    }
}
