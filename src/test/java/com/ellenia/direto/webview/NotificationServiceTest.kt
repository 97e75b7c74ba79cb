package com.ellenia.direto.webview

import android.app.Notification
import android.app.NotificationManager

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.gateway.FirebaseGateway
import com.ellenia.direto.webview.gateway.PushTokenListener
import com.ellenia.direto.webview.service.NotificationService
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private lateinit var manager: NotificationManager

    @Before
    fun setUp() {
        manager = freshApp().getSystemService(NotificationManager::class.java)!!
    }

    @Test
    fun pushTokensAreSavedAndRegisteredWithTheApi() {
        AppPreferences.savePreference("token", "token-ana")
        // store_id is a Long written straight through the editor; it is posted as the text 12.
        AppPreferences.preferences.edit().putLong("store_id", 12).apply()
        FirebaseGateway.refreshDeviceToken()
        // The expected token is whatever the Firebase instance hands out, not a fixed value.
        val token = FirebaseMessaging.getInstance().token.result
        val registered = { api.received.filter { it.request == "POST /lojademo/register_push_token" } }
        idleUntil { registered().isNotEmpty() }
        assertEquals(mapOf("store_id" to "12", "token" to token), registered().single().fields)
        assertEquals("token-ana", registered().single().headers["X-User-Token"])
        assertEquals("2.19.17", registered().single().headers["X-App-Version"])
        assertEquals(token, AppPreferences.getPreference("pushToken"))

        // A new token from the service is registered as well, with the same store id.
        Robolectric.setupService(NotificationService::class.java).onNewToken("new-token")
        idleUntil { registered().size == 2 }
        assertEquals(mapOf("store_id" to "12", "token" to "new-token"), registered()[1].fields)

        // A failed refresh saves and registers nothing.
        PushTokenListener().onComplete(Tasks.forException(IllegalStateException("no Play services")))
        assertEquals(2, registered().size)
    }

    @Test
    fun eachTypeIsShownWithItsIconAndNothingWithoutABody() {
        val service = Robolectric.setupService(NotificationService::class.java)
        fun shown(vararg data: Pair<String, String>): Notification? {
            // Cancelling first makes notification 1 belong to this message alone, so a missing
            // body or title shows as null.
            manager.cancelAll()
            service.onMessageReceived(RemoteMessage(mapOf(*data)))
            return shadowOf(manager).getNotification(1)
        }
        fun iconFor(vararg data: Pair<String, String>) = shown(*data)?.smallIcon?.resId
        assertEquals(R.drawable.ic_launcher_app, iconFor("type" to "webview", "title" to "Pedido", "body" to "Saiu"))
        // Targeting Android 12 or later, a PendingIntent must say whether it is mutable.
        assertTrue(shown("type" to "CAMPAIGN", "body" to "Oferta")!!.contentIntent.isImmutable)
        // A message without a type gets the launcher icon too.
        assertEquals(R.drawable.ic_launcher_app, iconFor("body" to "Novidade"))
        assertEquals(R.drawable.notification_approved,
            iconFor("type" to "order_changed", "order_status" to "APPROVED", "title" to "Pedido", "body" to "Aprovado"))
        assertEquals(R.drawable.notification_rejected,
            iconFor("type" to "order_changed", "order_status" to "REJECTED", "title" to "Pedido", "body" to "Recusado"))
        // An order change without a status uses the normal icon.
        assertEquals(R.drawable.notification_normal,
            iconFor("type" to "order_changed", "title" to "Pedido", "body" to "Em preparo"))
        // An order change without a title shows nothing.
        assertEquals(null, iconFor("type" to "order_changed", "order_status" to "APPROVED", "body" to "Aprovado"))
        assertEquals(null, iconFor("type" to "webview", "title" to "Pedido"))
        // After these messages the channel other exists.
        assertTrue(manager.getNotificationChannel("other") != null)
    }
}
