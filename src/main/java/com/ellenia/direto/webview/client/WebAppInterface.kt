/*
 * Exposes four methods to the page's JavaScript through @JavascriptInterface, and the WebView
 * calls them on its bridge thread rather than the main thread. Both login methods discard userId
 * and email and pass only the token to LoginUseCase, in a coroutine tied to the activity's
 * lifecycle. share and copy hand plain text to the system share chooser and the clipboard.
 */
package com.ellenia.direto.webview.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import com.ellenia.direto.webview.usecases.LoginUseCase

import kotlinx.coroutines.launch

class WebAppInterface(private val activity: ComponentActivity) {
    @JavascriptInterface
    fun loginFacebook(
        userId: String,
        email: String,
        token: String,
    ) {
        activity.lifecycleScope.launch {
            LoginUseCase(token)
        }
    }

    /**
     * The parameter order differs from loginFacebook: email comes first here and userId second.
     */
    @JavascriptInterface
    fun loginWithToken(
        email: String,
        userId: String,
        token: String,
    ) {
        activity.lifecycleScope.launch {
            LoginUseCase(token)
        }
    }

    @JavascriptInterface
    fun share(text: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        activity.startActivity(Intent.createChooser(sendIntent, null))
    }

    @JavascriptInterface
    fun copy(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Copiado" is only the clip's label; the copied content is text.
        val clip = ClipData.newPlainText("Copiado", text)
        clipboard.setPrimaryClip(clip)
    }
}
