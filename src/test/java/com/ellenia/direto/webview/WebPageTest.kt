package com.ellenia.direto.webview

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JsResult

import androidx.appcompat.app.AlertDialog

import com.ellenia.direto.webview.client.WebAppInterface
import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.google.firebase.messaging.FirebaseMessaging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private val home = "https://webshop.example/lojademo"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        freshApp()
        activity = launch()
    }

    private val webView get() = shadowOf(activity.webView)

    @Test
    fun aStorePageIsRememberedAndColoursTheAppAndTheBrandHomeClearsIt() {
        // The store is the first segment after the brand, here centro, whatever follows it.
        webView.webViewClient.onPageStarted(activity.webView, "$home/centro/produto/9?utm=push", null)
        idleUntil { AppPreferences.preferences.getLong("store_id", 0) == 12L }
        assertEquals("centro", AppPreferences.getPreference("last_store_encoded"))
        assertEquals("centro", AppSettings.storeEncoded)
        // The store's own colour replaces the brand's.
        assertEquals(Color.parseColor("#0050A0"), AppSettings.colorFlow.value)
        assertTrue("store-12" in FirebaseMessaging.getInstance().topics)

        // A store without a colour leaves the app black.
        webView.webViewClient.onPageStarted(activity.webView, "$home/feira", null)
        idleUntil { AppSettings.colorFlow.value == Color.BLACK }
        assertEquals(14L, AppPreferences.preferences.getLong("store_id", 0))

        webView.webViewClient.onPageStarted(activity.webView, "$home?", null)
        idleUntil { AppSettings.colorFlow.value == Color.parseColor("#C80000") }
        // The brand home clears the shown store and restores the brand's colour, but
        // last_store_encoded keeps feira for the next start.
        assertNull(AppSettings.storeEncoded)
        assertEquals("", AppPreferences.getPreference("store_encoded"))
        assertEquals("feira", AppPreferences.getPreference("last_store_encoded"))
    }

    @Test
    fun appLinksStaySignUpCloseGoesBackAndReloadsOnceOthersOpenOutside() {
        val client = webView.webViewClient
        // The app host stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.webshop.example/lojademo/centro")))

        // The shop's host over plain http is not kept: it goes to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://webshop.example/lojademo")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("http://webshop.example/lojademo"), outside.action to outside.data)

        webView.pushEntryToHistory(home)
        webView.pushEntryToHistory("$home/a/modal/sign-up")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://accounts.example/a/modal/sign-up/close")))
        // A sign-up close URL, even on another host, is not loaded: the WebView goes back instead.
        assertEquals(1, webView.goBackInvocations)
        client.onPageStarted(activity.webView, home, null)
        client.onPageStarted(activity.webView, home, null)
        // Then the next page start reloads once, and the one after does not.
        assertEquals(1, webView.reloadInvocations)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun logoutRemovesTheCookiesAndTheSavedSession() {
        AppPreferences.savePreference("cookie", "session-1")
        CookieManager.getInstance().setCookie(home, "ddlojademo=session-1")
        webView.webViewClient.shouldInterceptRequest(activity.webView, request("https://webshop.example/lojademo/conta"))
        assertEquals("session-1", AppPreferences.getPreference("cookie"))

        webView.webViewClient.shouldInterceptRequest(activity.webView, request("https://webshop.example/lojademo/logout"))
        assertEquals("", AppPreferences.getPreference("cookie"))
        // A logout path empties the saved session and removes the brand's cookies.
        assertNull(CookieManager.getInstance().getCookie(home))
    }

    @Test
    fun signingInFromThePageSavesAndSetsTheSessionCookie() {
        val bridge = webView.getJavascriptInterface("android") as WebAppInterface
        bridge.loginWithToken("ana@example.com", "5", "token-ana")
        // The session comes back from the API off the main thread, so the test waits for the saved
        // cookie.
        idleUntil { AppPreferences.getPreference("cookie").isNotEmpty() }
        assertEquals("token-ana", AppPreferences.getPreference("token"))
        val session = AppPreferences.getPreference("cookie")
        assertEquals("ddlojademo=$session", CookieManager.getInstance().getCookie(AppSettings.baseUrl()))
        // Signing in registers the push token again, now with the user's token in X-User-Token.
        idleUntil { api.received.any { it.request.endsWith("register_push_token") && it.headers["X-User-Token"] == "token-ana" } }

        // Emptying the cookie lets the next wait see the new sign-in.
        AppPreferences.savePreference("cookie", "")
        bridge.loginFacebook("6", "bia@example.com", "token-bia")
        idleUntil { AppPreferences.getPreference("cookie").isNotEmpty() }
        assertEquals("token-bia", AppPreferences.getPreference("token"))
        assertFalse(AppPreferences.getPreference("cookie") == session)
    }

    @Test
    fun shareOpensTheChooserAndCopyFillsTheClipboard() {
        val bridge = webView.getJavascriptInterface("android") as WebAppInterface
        bridge.share("Olha esta oferta")
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing wraps an ACTION_SEND with the text in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "Olha esta oferta", sent.action to sent.getStringExtra(Intent.EXTRA_TEXT))

        bridge.copy("CUPOM10")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("CUPOM10", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun jsConfirmAnswersOkAndCancelar() {
        fun confirmWith(button: Int): Boolean {
            // JsResult records whether confirm or cancel was called; its receiver here does
            // nothing.
            val result = JsResult { }
            // Returning true means the app shows its own dialog in place of the WebView's.
            assertTrue(webView.webChromeClient.onJsConfirm(activity.webView, home, "Remover o item?", result))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Cancelar", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
            dialog.getButton(button).performClick()
            // The result is read only after the dialog has been dismissed.
            idleUntil { !dialog.isShowing }
            return result.result
        }
        assertTrue(confirmWith(DialogInterface.BUTTON_POSITIVE))
        assertFalse(confirmWith(DialogInterface.BUTTON_NEGATIVE))
    }
}
