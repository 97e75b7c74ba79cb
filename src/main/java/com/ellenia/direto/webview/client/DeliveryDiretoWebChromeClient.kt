/*
 * Turns WebView's browser-chrome hooks into native Android behaviour: a page's geolocation prompt
 * becomes a runtime request for fine location, and JavaScript confirm() becomes a native dialog.
 * The geolocation callback is not answered here; it is stored with its origin in MainActivity's
 * static fields, where the permission-result handling must find it.
 */
package com.ellenia.direto.webview.client

import android.Manifest
import android.app.Activity
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.ellenia.direto.webview.MainActivity

class DeliveryDiretoWebChromeClient(private val activity: Activity) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback
    ) {
        // Each new prompt overwrites the origin and callback stored by the previous one.
        MainActivity.geolocationOrigin = origin
        MainActivity.geolocationCallback = callback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            500
        )
    }

    override fun onJsConfirm(
        view: WebView,
        url: String,
        message: String,
        result: JsResult
    ): Boolean {
        // Returning true makes the page wait on result; with the dialog not cancelable, only a
        // button closes it, so exactly one of confirm or cancel is called.
        AlertDialog.Builder(view.context)
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> result.confirm() }
            .setNegativeButton("Cancelar") { _, _ -> result.cancel() }
            .setCancelable(false)
            .create()
            .show()

        return true
    }

    companion object {
        const val defaultCode = Activity.RESULT_CANCELED
    }
}
