/*
 * A singleton gateway wraps one shared Ktor HttpClient for calls to the delivery backend under
 * AppSettings.API_BASE_URL. The three observe functions each return a cold channelFlow that sends
 * one request per collection and emits a single Result, so collectors get failures as values
 * instead of exceptions. Push-token registration and push-open tracking suspend and swallow every
 * error. Calls that send addHeaders read the stored token and device id from AppPreferences at
 * request time.
 */
package com.ellenia.direto.webview.gateway

import android.os.Build
import android.util.Log

import androidx.collection.ArrayMap

import com.ellenia.direto.webview.config.AppPreferences
import com.ellenia.direto.webview.config.AppSettings
import com.ellenia.direto.webview.response.BrandResponse
import com.ellenia.direto.webview.response.StoreResponse
import com.google.firebase.installations.FirebaseInstallations

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.setCookie

import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json

import listeners.TaskFailureListener

object DeliveryDiretoGateway {
    private val httpClient = HttpClient()

    /**
     * Only a failure listener is attached to the Firebase installation id task, at DEBUG level;
     * the id value itself is not read here.
     */
    init {
        FirebaseInstallations.getInstance().id.addOnFailureListener(TaskFailureListener(Log.DEBUG))
    }

    /**
     * ignoreUnknownKeys keeps decoding from failing when the server adds fields that BrandResponse
     * or StoreResponse do not declare.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    fun observeAuthCookie(brandId: String) = channelFlow {
        try {
            val response = httpClient.post(AppSettings.API_BASE_URL + "/$brandId/retrieveUser") {
                addHeaders()
            }
            // The cookie is looked up by the name "dd" followed by the brand id, so a missing
            // cookie yields success(null) rather than a failure.
            val cookie = response.setCookie().find { it.name == "dd$brandId" }
            send(Result.success(cookie?.value))
        } catch (e: Throwable) {
            send(Result.failure(e))
        }
    }

    fun observeBrandInfo(brandId: String) = channelFlow {
        try {
            val response = httpClient.get(AppSettings.API_BASE_URL + "/$brandId/basic_info")
            // A malformed body throws here and is turned into a failure Result by the catch below.
            val body = json.decodeFromString(
                deserializer = BrandResponse.serializer(),
                string = response.bodyAsText()
            )
            send(Result.success(body))
        } catch (e: Throwable) {
            send(Result.failure(e))
        }
    }

    fun observeStoreInfo(brandId: String, storeId: String) = channelFlow {
        try {
            val response = httpClient.get(AppSettings.API_BASE_URL + "/$brandId/$storeId/basic-info")
            val body = json.decodeFromString(
                deserializer = StoreResponse.serializer(),
                string = response.bodyAsText()
            )
            send(Result.success(body))
        } catch (e: Throwable) {
            send(Result.failure(e))
        }
    }

    suspend fun registerPushToken(brandId: String, storeId: Long, token: String?) {
        try {
            httpClient.post(AppSettings.API_BASE_URL + "/$brandId/register_push_token") {
                addHeaders()
                // The store id travels as a query parameter even though this is a POST.
                header("fresh", 1)
                parameter("store_id", storeId)
                // A null token leaves the parameter out entirely rather than sending an empty
                // value.
                if (token != null) parameter("token", token)
            }
        } catch (e: Throwable) {
            // errors are ignored
        }
    }

    suspend fun trackPushOpen(map: ArrayMap<String, String>) {
        try {
            // submitForm sends the map entries as a URL-encoded form body; because ArrayMap keys
            // are unique, each name appears once.
            httpClient.submitForm(
                AppSettings.API_BASE_URL + "/track_push_open",
                Parameters.build { map.forEach { append(it.key, it.value) } }
            ) { addHeaders() }
        } catch (e: Throwable) {
            // errors are ignored
        }
    }

    /**
     * Because this is a member extension, it can only be called from inside this object.
     */
    fun HttpRequestBuilder.addHeaders() {
        header("X-User-Token", AppPreferences.getPreference("token"))
        header("X-Android-Id", AppPreferences.getPreference("device_id"))
        header("User-Agent", "okhttp android-" + Build.VERSION.RELEASE + " com.example.storefront-2.19.17")
        header("X-App-Version", "2.19.17")
    }
}
