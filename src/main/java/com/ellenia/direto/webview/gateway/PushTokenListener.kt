package com.ellenia.direto.webview.gateway

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import com.ellenia.direto.webview.config.AppPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PushTokenListener : OnCompleteListener<String> {
    companion object {
        /** True when the user has already turned the notification permission down. */
        fun shouldSkipPermissionRequest(activity: Activity): Boolean =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onComplete(task: Task<String>) {

        // Handle FCM token refresh
        val token = try {
            // Reading the result of a failed task throws, so a failed refresh stores nothing and
            // registers nothing.
            task.result
        }
        catch (_: Exception) {
            // Ignore error
            return
        }
        if (token?.isNotEmpty() == true) {
            AppPreferences.savePreference("pushToken", token)
        }


        // Checks the stored token, so registration also runs when an earlier refresh saved one. The
        // listener runs on the main thread, so the request goes out on an IO thread.
        if (AppPreferences.getPreference("pushToken").isNotEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                DeliveryDiretoGateway.registerPushToken(
                    brandId = AppPreferences.getPreference("brand_encoded"),
                    storeId = AppPreferences.preferences.getLong("store_id", 0L),
                    token = AppPreferences.getPreference("pushToken")
                )
            }
        }
    }
}
