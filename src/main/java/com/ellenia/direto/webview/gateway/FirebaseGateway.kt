/*
 * Requests the current messaging token, handing the result to PushTokenListener, and reports
 * notification opens to DeliveryDiretoGateway when the opening intent carries a non-empty campaign
 * extra.
 */
package com.ellenia.direto.webview.gateway

import android.content.Intent
import androidx.collection.ArrayMap
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking

object FirebaseGateway {

    fun refreshDeviceToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(PushTokenListener())
            .addOnFailureListener { }
    }

    fun trackPushOpen(intent: Intent) {
        val extras = intent.extras ?: return
        val campaign = extras.getString("campaign")
        if (!campaign.isNullOrEmpty()) {
            val payload = ArrayMap<String, String>(extras.size())
            for (key in extras.keySet()) {
                val value = extras.get(key)
                // Extras with null values are skipped, and the rest are stored as their toString
                // text.
                if (value != null) payload[key] = value.toString()
            }
            runBlocking {
                DeliveryDiretoGateway.trackPushOpen(payload)
            }
        }
    }
}
