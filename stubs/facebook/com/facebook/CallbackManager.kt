// Stand-in for the Facebook SDK's CallbackManager (Facebook login, a sign-in service, can't be had
// here): hands an activity result on to the callback registered for its request code.
package com.facebook

import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
