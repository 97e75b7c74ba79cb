// Stand-in for the Facebook SDK's FacebookSdk: only the initialisation call that the app makes.
package com.facebook

import android.content.Context

object FacebookSdk {
    @Volatile
    private var applicationContext: Context? = null

    @JvmStatic
    fun sdkInitialize(context: Context) {
        applicationContext = context.applicationContext
    }
}
