package com.ellenia.direto.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.usecases.GetWebViewUrlUseCase
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val home = "https://webshop.example/lojademo"

    @Before
    fun setUp() {
        freshApp()
    }

    @Test
    fun startsAndLoadsTheStartUrl() {
        AppPreferences.savePreference("brand_encoded", "")
        AppPreferences.savePreference("cookie", "saved-session")
        val activity = launch()
        val webView = activity.webView
        // With no query to add, the start URL still ends in a bare '?'.
        assertEquals("$home?", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("android") != null)
        assertEquals("ddlojademo=saved-session", CookieManager.getInstance().getCookie(home))
        idleUntil { api.received.any { it.request == "POST /lojademo/register_push_token" } }
    }

    @Test
    fun startUrlIsTheStorePathElseTheLastStoreElseTheBrandHome() {
        AppPreferences.savePreference("last_store_encoded", "centro")
        // No store path is configured, so the last store shown is picked and the given query
        // follows the '?'.
        assertEquals("$home/centro?utm=push", GetWebViewUrlUseCase("utm=push"))
        // Working out the URL also looks the brand up: its topic, brand- plus its id, and its
        // colour are expected set once the call returns.
        assertTrue("brand-7" in FirebaseMessaging.getInstance().topics)
        assertEquals(Color.parseColor("#C80000"), AppSettings.colorFlow.value)

        AppSettings.storePath = "praia"
        assertEquals("$home/praia?", GetWebViewUrlUseCase(null))

        // A brand whose initial screen is BRAND opens its home, whatever the last store.
        AppSettings.storePath = null
        AppPreferences.savePreference("brand_encoded", "vitrine")
        assertEquals("https://webshop.example/vitrine?", GetWebViewUrlUseCase(null))

        // With the API down, the brand home.
        AppPreferences.savePreference("brand_encoded", "lojademo")
        System.setProperty("api.base.url", "http://127.0.0.1:1")
        try {
            assertEquals("$home?", GetWebViewUrlUseCase(null))
        } finally {
            System.setProperty("api.base.url", api.url)
        }
    }

    @Test
    fun statusBarIsTheThemeColourDarkened() {
        val activity = launch()
        // Each expected channel is the theme colour's scaled by 0.65: red 200 (0xC8) gives 130
        // (0x82); for #0050A0, 80 gives 52 and 160 gives 104.
        assertEquals(0xFF820000.toInt(), activity.window.statusBarColor)
        AppSettings.colorFlow.value = Color.parseColor("#0050A0")
        idleUntil { activity.window.statusBarColor == 0xFF003468.toInt() }
    }

    @Test
    fun notificationPermissionIsAskedUnlessGrantedOrTurnedDown() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Denied and with no rationale due, the permission is requested, and it is the only one.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(launch()).lastRequestedPermission.requestedPermissions.single())

        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Android reports a rationale once the user has turned the request down; no new request is
        // expected then.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertNull(shadowOf(launch()).lastRequestedPermission)

        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun openingFromACampaignNotificationTracksItsExtras() {
        launch(Intent().putExtra("title", "Oferta"))
        assertFalse(api.received.any { it.request == "POST /track_push_open" })

        launch(Intent().putExtra("campaign", "natal").putExtra("title", "Oferta"))
        val tracked = api.received.single { it.request == "POST /track_push_open" }
        // The tracked fields are exactly the campaign and title extras.
        assertEquals(mapOf("campaign" to "natal", "title" to "Oferta"), tracked.fields)
    }

    @Test
    fun backGoesThroughHistoryThenHomeThenLeaves() {
        val activity = launch()
        val webView = shadowOf(activity.webView)
        webView.pushEntryToHistory("$home/centro")
        webView.pushEntryToHistory("$home/centro/produto/9")
        activity.onBackPressed()
        assertEquals(1, webView.goBackInvocations)

        activity.onBackPressed()
        // With no history left, back loads the brand home, without the start URL's '?', rather
        // than leaving.
        assertEquals(home, webView.lastLoadedUrl)
        // History is cleared only once the home page has finished, so the next back finds none.
        assertFalse(webView.wasClearHistoryCalled())
        webView.webViewClient.onPageFinished(activity.webView, home)
        assertTrue(webView.wasClearHistoryCalled())
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun locationIsAskedWithRequest500AndThePageAnsweredOnce() {
        val activity = launch()
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        val chromeClient = shadowOf(activity.webView).webChromeClient

        chromeClient.onGeolocationPermissionsShowPrompt("https://webshop.example", callback)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(500, asked.requestCode)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions.single())
        activity.onRequestPermissionsResult(500, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A repeated result for the same request must not answer the page a second time.
        activity.onRequestPermissionsResult(500, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(true), answers)

        chromeClient.onGeolocationPermissionsShowPrompt("https://webshop.example", callback)
        // An empty grant array counts as a refusal.
        activity.onRequestPermissionsResult(500, asked.requestedPermissions, intArrayOf())
        assertEquals(listOf(true, false), answers)
    }

    @Test
    @Config(shadows = [PostRecordingWebView::class])
    fun googleSignInOpensThePreparePageAndPostsTheStateBackOnce() {
        // The state holds '+', '&' and '%', which must survive being encoded into the link and
        // posted back unchanged.
        val state = """{"redirect":"cart?q=a+b&off=10%","social_type":"google"}"""
        val linkBack = Intent(Intent.ACTION_VIEW, Uri.parse("lojademoapp://login?state=" + Uri.encode(state)))
        val unasked = launch(linkBack)
        // A link back with no sign-in prepared posts nothing.
        assertEquals(emptyList<String>(), Shadow.extract<PostRecordingWebView>(unasked.webView).posted)

        val activity = launch()
        AppSettings.storeEncoded = "centro"
        fun prepared(link: String): Map<String, String> {
            // The prepare URL is taken from the WebView and opened outside it, with the app's
            // state as JSON in its state parameter.
            assertTrue(shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(link)))
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals("/google/prepare", opened.data!!.path)
            val sent = Json.parseToJsonElement(opened.data!!.getQueryParameter("state")!!).jsonObject
            return sent.mapValues { it.value.jsonPrimitive.content }
        }
        val appKeys = mapOf("brand_encoded" to "lojademo", "social_type" to "google",
            "hostname" to "webshop.example", "store_encoded" to "centro", "scheme" to "lojademoapp")
        assertEquals(appKeys, prepared("https://webshop.example/google/prepare"))
        // A state already on the URL is kept and the app's keys are added to it.
        assertEquals(mapOf("redirect" to "cart?off=10%") + appKeys,
            prepared("https://webshop.example/google/prepare?state=" + Uri.encode("""{"redirect":"cart?off=10%"}""")))

        // A state that is no JSON posts nothing, and the sign-in stays pending.
        val broken = launch(Intent(Intent.ACTION_VIEW, Uri.parse("lojademoapp://login?state=%7Bcart")))
        assertEquals(emptyList<String>(), Shadow.extract<PostRecordingWebView>(broken.webView).posted)

        // The prepare pages above left a sign-in pending, so this launch with the same link posts
        // the state back.
        val controller = Robolectric.buildActivity(MainActivity::class.java, linkBack).setup()
        // Pausing and resuming must not post again; the one post goes to /google/login on
        // app.example with the state as it came.
        controller.pause().resume()
        assertEquals(
            listOf("https://app.example/google/login?state=" + Uri.encode(state)),
            Shadow.extract<PostRecordingWebView>(controller.get().webView).posted)
    }

    @Test
    fun facebookSignInLoadsTheLoginPageWithTheTokenAndCancelChangesNothing() {
        val activity = launch()
        val webView = shadowOf(activity.webView)
        val oauth = request("https://www.facebook.com/v19.0/dialog/oauth?client_id=1")

        // The OAuth dialog URL is not loaded; a login activity is started for a result instead.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(activity.webView, oauth))
        val login = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        assertEquals("$home?", webView.lastLoadedUrl)

        webView.webViewClient.shouldOverrideUrlLoading(activity.webView, oauth)
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("access_token", "fb token"))
        // On success the login page loads with the token form-encoded, its space as '+', and a
        // state holding only the brand.
        assertEquals(
            "https://webshop.example/facebook/login?facebook_token=fb+token&state=" +
                Uri.encode("""{"brand_encoded":"lojademo"}"""),
            webView.lastLoadedUrl)
    }
}
