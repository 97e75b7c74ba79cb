/*
 * Turns the data payload of Firebase push messages into a system notification that opens
 * MainActivity when tapped. onMessageReceived drops payloads with no body and routes on the
 * lowercased "type" field. Every type except "order_changed" shows the title and body as given,
 * while order changes pick an icon from the order status. Every notification goes through
 * showNotification, and a refreshed token is handed to TokenSaveTask.
 */
package com.ellenia.direto.webview.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellenia.direto.webview.MainActivity
import com.ellenia.direto.webview.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        try {
            val extras = message.data ?: return
            // A message with no body shows nothing at all, whatever its type.
            if (extras.isEmpty() || extras["body"].isNullOrEmpty()) return

            // A missing type becomes the empty string and, like an unknown one such as "promo",
            // falls to the else branch.
            val notificationType = (extras["type"] ?: "").lowercase()

            when (notificationType) {
                "webview", "dropoff" -> {
                    showNotification(extras["title"], extras["body"], createContentIntent())
                }
                "campaign" -> {
                    showNotification(extras["title"], extras["body"], createContentIntent())
                }
                "order_changed" -> {
                    handleOrderChanged(extras)
                }
                else -> {
                    showNotification(extras["title"], extras["body"], createContentIntent())
                }
            }
        } catch (ex: Exception) {
            // A message that cannot be shown is dropped.
        }
    }

    override fun onNewToken(token: String) {
        // Posting to mainLooper makes the save and registration run on the main thread, not the
        // thread this callback runs on.
        Handler(mainLooper).post(TokenSaveTask(token, this))
    }

    private fun showNotification(title: String?, body: String?, pendingIntent: PendingIntent, iconRes: Int? = null) {
        // From Android 8 a notification is shown only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel("other", "Outras", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The channel id matches the one created above, and a null iconRes falls back to the
        // launcher icon.
        val builder = NotificationCompat.Builder(this, "other")
        builder
            .setSmallIcon(iconRes ?: R.drawable.ic_launcher_app)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setColor(ContextCompat.getColor(this, R.color.app))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)

        // The fixed id 1 means each new notification replaces the previous one instead of
        // stacking.
        NotificationManagerCompat.from(this).notify(1, builder.build())
    }

    /**
     * The back stack comes from MainActivity's declared parents, so tapping the notification opens
     * it with normal back navigation.
     */
    private fun createContentIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(intent)
        // The request code is the same on every call, so FLAG_UPDATE_CURRENT updates one shared
        // PendingIntent.
        return stackBuilder.getPendingIntent(
            requestCode,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun handleOrderChanged(extras: Map<String, String>) {
        val orderStatus = extras["order_status"]
        val title = extras["title"]
        val body = extras["body"]
        // Example: order_status "HIDDEN" picks the rejected icon, and an absent status picks the
        // normal one.
        val iconRes = when (orderStatus) {
            "APPROVED" -> R.drawable.notification_approved
            "HIDDEN", "REJECTED" -> R.drawable.notification_rejected
            else -> R.drawable.notification_normal
        }
        // Unlike the other types, an empty title also suppresses the notification here.
        if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {
            showNotification(title, body, createContentIntent(), iconRes)
        }
    }

    companion object {
        const val requestCode = 0
    }
}
