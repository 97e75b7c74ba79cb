/*
 * Keeps the app color and the store state in step with each URL the WebView reaches. The brand
 * root clears the current store and takes the brand's primary color. A URL under the base URL
 * makes its first path segment the current store, which is then saved and its secondary color
 * applied. Any other URL is ignored.
 */
package com.ellenia.direto.webview.usecases

import android.graphics.Color
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.google.firebase.messaging.FirebaseMessaging

object UpdateAppColorUseCase {

    suspend operator fun invoke(url: String) {
        // The query is dropped before comparing, so baseUrl?x=1 still counts as the brand root.
        val resolvedUrl = url.split('?').firstOrNull() ?: return

        if (resolvedUrl == AppSettings.baseUrl()) {
            AppSettings.storeEncoded = null
            // collect suspends until the flow completes, so store_encoded is cleared only after
            // that.
            DeliveryDiretoGateway.observeBrandInfo(AppPreferences.getPreference("brand_encoded"))
                .collect { it.getOrNull()?.data?.brand?.brandSettings?.let {
                    AppSettings.colorFlow.value = it.primaryColorString.parseColorSafe()
                } }

            AppPreferences.savePreference("store_encoded", "")
            return
        }

        if (resolvedUrl.startsWith(AppSettings.baseUrl()).not()) return

        val storeEncoded = resolvedUrl.removePrefix(AppSettings.baseUrl())
            .split('/').firstOrNull { it.isNotEmpty() } ?: return

        FirebaseGateway.refreshDeviceToken()
        if (AppSettings.storeEncoded == storeEncoded) return

        AppSettings.storeEncoded = storeEncoded
        AppPreferences.savePreference("last_store_encoded", storeEncoded)
        AppPreferences.savePreference("store_encoded", storeEncoded)

        DeliveryDiretoGateway.observeStoreInfo(AppPreferences.getPreference("brand_encoded"), storeEncoded)
            .collect { it.getOrNull()?.data?.let { store ->
                val idStore: Long = store.id

                val editor = AppPreferences.preferences.edit()
                editor.putLong("store_id", idStore)
                editor.apply()
                AppSettings.colorFlow.value = store.settings.secondaryColor.parseColorSafe()
                FirebaseMessaging.getInstance().subscribeToTopic("store-$idStore")
            } }
    }

}

// Parses the color, falling back to black for an empty string
internal fun String.parseColorSafe(): Int = colorInt ?: Color.BLACK

private val String.colorInt: Int? get() = if (isNotEmpty()) Color.parseColor(this) else null
