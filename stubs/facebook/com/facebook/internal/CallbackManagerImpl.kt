// Stand-in for the Facebook SDK's CallbackManagerImpl: keeps one callback per request code.
package com.facebook.internal

import android.content.Intent

import com.facebook.CallbackManager

class CallbackManagerImpl : CallbackManager {
    private val callbacks = HashMap<Int, (resultCode: Int, data: Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Unlike the Facebook SDK, no static callback is tried before returning false.
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}
