// Stand-in for Firebase's FirebaseApp (Google Play services can't be had here): only the
// initialisation call that the app makes.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(private val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        /** Initialises Firebase for this app once; later calls give the same instance. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            app ?: FirebaseApp(context.applicationContext).also { app = it }
    }
}
