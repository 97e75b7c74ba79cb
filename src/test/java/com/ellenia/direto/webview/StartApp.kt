package com.ellenia.direto.webview

import android.content.Intent
import android.net.Uri

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test (its name keeps it out of the test run): launches
 * MainActivity under Robolectric as Android's launcher would, against the API stand-in, lets the
 * main looper run and prints the loaded URL and the status bar colour. -Dlink=<launch link> and
 * -Dextras=key=value,key=value are optional.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Starting the API stand-in points api.base.url at it.
        println("API stand-in: " + api.url)
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            intent.putExtra(key, value)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The push token is registered on another thread.
        idleUntil { api.received.any { it.request.endsWith("/register_push_token") } }
        println("Loaded URL: " + shadowOf(activity.webView).lastLoadedUrl)
        println("Status bar colour: #%08X".format(activity.window.statusBarColor))
        api.stop()
    }
}
