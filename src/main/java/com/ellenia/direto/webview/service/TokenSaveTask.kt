/*
 * Stores a new push token in preferences and registers it with the gateway for the saved brand and
 * store.
 */
package com.ellenia.direto.webview.service

import android.content.Context
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.gateway.DeliveryDiretoGateway
import kotlinx.coroutines.runBlocking

class TokenSaveTask(private val token: String, private val service: NotificationService) : Runnable {

    override fun run() {
        if (token.isNotEmpty()) {
            // Opens the preferences if nothing has opened them yet.
            if (runCatching { AppPreferences.preferences }.isFailure) {
                AppPreferences.preferences = service.getSharedPreferences("settings", Context.MODE_PRIVATE)
            }
            AppPreferences.savePreference("pushToken", token)
            // runBlocking keeps run from returning until the registration call finishes.
            runBlocking {
                DeliveryDiretoGateway.registerPushToken(
                    brandId = AppPreferences.getPreference("brand_encoded"),
                    storeId = AppPreferences.preferences.getLong("store_id", 0L),
                    token = token
                )
            }
        }
    }
}
