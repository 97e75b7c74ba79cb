/*
 * Builds the URL the WebView loads, choosing among a configured store path, the last visited store
 * and the brand root. Before choosing, it blocks the calling thread until the saved brand's info
 * first arrives, then subscribes to that brand's messaging topic and pushes its primary color into
 * the shared color flow.
 */
package com.ellenia.direto.webview.usecases

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

abstract class GetWebViewUrlUseCase {

    companion object {
        @JvmStatic
        operator fun invoke(params: String?): String {
            // Subscribes to the brand topic and applies its color; true when the brand screen should open
            val openBrandScreen = runBlocking {
                // Only the first emission is awaited, and a null or failed result makes
                // openBrandScreen default to true, which rules out the last-store branch.
                DeliveryDiretoGateway.observeBrandInfo(AppPreferences.getPreference("brand_encoded")).first()
                    ?.getOrNull()?.data?.brand?.let { brand ->
                        FirebaseMessaging.getInstance().subscribeToTopic("brand-${brand.id}")
                        AppSettings.colorFlow.value = brand.brandSettings.primaryColorString.parseColorSafe()
                        brand.brandSettings.initialScreenType == "BRAND"
                    }
            } ?: true

            // A configured store path wins over the last visited store, so storePath "abc" always
            // gives baseUrl/abc?params. A null params still leaves a trailing "?".
            return when {
                AppSettings.storePath.isNullOrBlank().not() ->
                    "${AppSettings.baseUrl()}/${AppSettings.storePath}?${params.orEmpty()}"
                AppPreferences.getPreference("last_store_encoded").isNotEmpty() && !openBrandScreen ->
                    "${AppSettings.baseUrl()}/${AppPreferences.getPreference("last_store_encoded")}?${params.orEmpty()}"
                else ->
                    "${AppSettings.baseUrl()}?${params.orEmpty()}"
            }
        }
    }
}
